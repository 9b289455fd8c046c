/*
 * Stores the device's monitor and overlay settings in PersistentSettingsManager, reading each key
 * with a built-in default and mostly writing it only when the new value differs from the stored
 * one. Many numeric setters clamp their input to a fixed range before storing. Overlay display
 * toggles are first pushed to the PerfDebugOverlay this instance creates and owns, then persisted,
 * so the live overlay and the stored setting change together. Per-metric keys join a key prefix
 * with a built-in metric name, or an app name, the prefix and a stat name. Availability checks
 * read system properties and the system driver's major version, which is looked up once and
 * cached.
 */
package com.lorletix.ovrmonitormetricsservice.device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorletix.ovrmonitormetricsservice.App;
import com.lorletix.ovrmonitormetricsservice.AppMetric;
import com.lorletix.ovrmonitormetricsservice.AppMetricsManager;
import com.lorletix.ovrmonitormetricsservice.Feature;
import com.lorletix.ovrmonitormetricsservice.PerfDebugOverlay;
import com.lorletix.ovrmonitormetricsservice.PersistentSettingsManager;
import com.lorletix.ovrmonitormetricsservice.log.Log;
import com.lorletix.ovrmonitormetricsservice.ovrMetric;
import com.lorletix.ovrmonitormetricsservice.rendering.NativeOverlayRenderer.Backend;

/**
 * Local device-specific settings configuration.
 */
public class LocalSettingsConfig extends SettingsConfig {
  private static final String TAG = "LocalSettingsConfig";

  /**
   * Evaluated once at class load from DeviceProperties.DEVICE_TYPE: 5.0 for Device4, 20.0 for
   * every other device type; either value is inside the -90..90 range that setOverlayPitch clamps
   * to.
   */
  private static final float OVERLAY_PITCH_DEFAULT =
      (DeviceProperties.DEVICE_TYPE == DeviceType.Device4 ? 5.0f : 20.0f);
  private static final float OVERLAY_YAW_DEFAULT = 0.0f;
  /**
   * Scale and distance defaults sit inside their setters' clamp ranges (1.0..3.0 and 0.1..2.0), so
   * a default is never something the setter itself could not store.
   */
  private static final float OVERLAY_SCALE_DEFAULT = 1.5f;
  private static final float OVERLAY_DISTANCE_DEFAULT = 0.6f;

  /**
   * These strings are the stored keys; renaming one makes previously saved values unreachable and
   * the getter falls back to its default.
   */
  private static final String OVERLAY_HEADLOCKED_KEY = "overlay_headlocked";
  private static final String OVERLAY_CAPTURE_ALLOWED_KEY = "overlay_capture_allowed";
  private static final String OVERLAY_PITCH_KEY = "overlay_pitch";
  private static final String OVERLAY_YAW_KEY = "overlay_yaw";
  private static final String OVERLAY_SCALE_KEY = "overlay_scale";
  private static final String OVERLAY_DISTANCE_KEY = "overlay_distance";

  private static final boolean OVERLAY_HEADLOCKED_DEFAULT = true;
  private static final boolean OVERLAY_CAPTURE_ALLOWED_DEFAULT = true;

  /**
   * Dropped-frame defaults; setDroppedFrameCountLimit clamps to 1..20 and setDroppedFrameTimeLimit
   * to 5..120.
   */
  private static final String DROPPED_FRAME_SCREENSHOT_KEY = "dropped_frame_screenshot";
  private static final boolean DROPPED_FRAME_SCREENSHOT_DEFAULT = false;
  private static final String DROPPED_FRAME_COUNT_LIMIT_KEY = "dropped_frame_count";
  private static final int DROPPED_FRAME_COUNT_LIMIT_DEFAULT = 10;
  private static final String DROPPED_FRAME_TIME_LIMIT_KEY = "dropped_frame_time";
  private static final int DROPPED_FRAME_TIME_LIMIT_DEFAULT = 10;

  /**
   * Low-FPS defaults; the threshold setter clamps to 1..90 and the cooldown setter to 1..30.
   */
  private static final String LOW_FPS_SCREENSHOT_KEY = "low_fps_screenshot";
  private static final boolean LOW_FPS_SCREENSHOT_DEFAULT = false;
  private static final String LOW_FPS_SCREENSHOT_THRESHOLD_KEY = "low_fps_threshold";
  private static final int LOW_FPS_SCREENSHOT_THRESHOLD_DEFAULT = 50;
  private static final String LOW_FPS_SCREENSHOT_COOLDOWN_KEY = "low_fps_cooldown";
  private static final int LOW_FPS_SCREENSHOT_COOLDOWN_DEFAULT = 10;

  /**
   * Package-visible so other code in this package can refer to the same stored keys.
   */
  static final String ENABLE_STATS_KEY = "perf_debug_enable_stats";

  static final String ENABLE_GRAPHS_KEY = "perf_debug_enable_graph";

  /**
   * Prefix for per-stat enable keys: a built-in metric uses prefix + ovrMetric.METRIC_NAME[stat],
   * while an app metric uses appName + prefix + statName, so the app name leads the key.
   */
  static final String ENABLE_STAT_KEY_BASE = "perf_debug_enable_stat_";

  static final String ENABLE_GRAPH_KEY_BASE = "perf_debug_enable_stat_graph_";

  /**
   * Sort-priority prefixes follow the same layout as the enable prefixes: prefix + metric name for
   * built-in metrics, appName + prefix + statName for app metrics.
   */
  static final String STAT_SORT_PRIORITY_KEY_BASE = "perf_debug_stat_sort_priority_";

  static final String GRAPH_SORT_PRIORITY_KEY_BASE = "perf_debug_graph_sort_priority_";

  static final String ENABLE_APP_NAME_KEY = "perf_debug_enable_app_name";

  static final String ENABLE_DEBUG_DATA_KEY = "perf_debug_enable_debug_data";

  static final String ENABLE_PLAY_TIME_KEY = "perf_debug_enable_play_time";

  static final String ENABLE_TIMESTAMP_KEY = "perf_debug_enable_timestamp";

  static final String ENABLE_TIMESTAMP_PER_FRAME_KEY = "perf_debug_enable_timestamp_per_frame";

  static final String ENABLE_CUSTOM_STAT_ORDER_KEY = "perf_debug_enable_custom_stat_order";

  static final String ENABLE_CUSTOM_GRAPH_ORDER_KEY = "perf_debug_enable_custom_graph_order";

  static final String HIDE_APP_STATS_AND_GRAPHS_KEY = "perf_debug_hide_app_stats_and_graphs";

  private static final String RECORDING_METRICS_ENABLED_KEY = "recording_metrics_enabled";

  /**
   * System property names read through DeviceProperties.getSystemProperty; every check below
   * treats a property as on only when its value is exactly "1".
   */
  public static final String ENABLE_LIVE_MEMORY_PROFILING_SYSTEM_PROP =
      "debug.oculus.enableLiveMemoryProfiling";
  public static final String GPU_PROFILING_SERVICE_SYSTEM_PROP = "debug.vr.gpuprofilingservice";
  public static final String GPU_PROFILER_SYSTEM_PROP = "debug.vr.profiler";
  public static final String ENABLE_INTERNAL_APP_METRICS_RECORDING_SYSTEM_PROP =
      "debug.oculus.ovrmonitormetricsservice.enableInternalAppMetricsRecording";

  private static final String OVERLAY_ENABLED_KEY = "overlay_enabled";
  private static final String PREFERRED_NATIVE_RENDERER_BACKEND_KEY =
      "preferred_native_renderer_backend";

  /**
   * Created in the constructor and never replaced; the enable and sort setters call into it before
   * persisting.
   */
  private final PerfDebugOverlay mPerfDebugOverlay;
  /**
   * -1 marks "not looked up yet"; getVrDriverVersion replaces it with the parsed major version or
   * the fallback 9.
   */
  private int mVrDriverVersion = -1;

  public LocalSettingsConfig() {
    // The overlay receives this config while the constructor is still running, so it gets a
    // reference to a partly constructed object.
    mPerfDebugOverlay = new PerfDebugOverlay(this);
  }

  /**
   * Lazily reads the system driver package's versionName and keeps the part before the first dot:
   * "41.2.0" gives 41. A missing package or a non-numeric major part both yield 9, which makes
   * areMemoryStatsAvailable return true because 9 is below 39.
   */
  private int getVrDriverVersion() {
    if (mVrDriverVersion == -1) {
      try {
        final PackageInfo info = App.getApplication().getPackageManager().getPackageInfo(
                "com.lorletix.systemdriver", 0);
        // String.split takes a regex, so the dot must be escaped; an empty versionName splits to
        // [""], whose parse throws NumberFormatException and takes the fallback.
        final String[] triple = info.versionName.split("\\.");
        mVrDriverVersion = Integer.parseInt(triple[0]);
      } catch (PackageManager.NameNotFoundException ex) {
        Log.e(TAG, "Failed to find com.lorletix.systemdriver package", ex);
        mVrDriverVersion = 9;
      } catch (NumberFormatException ex) {
        Log.e(TAG, "Failed to parse com.lorletix.systemdriver versionName", ex);
        mVrDriverVersion = 9;
      }

      // Runs only on the first call, since the cached value is no longer -1 afterwards.
      Log.d(TAG, "VrDriverVersion: " + mVrDriverVersion);
    }

    return mVrDriverVersion;
  }

  @Override
  public DeviceType getDeviceType() {
    return DeviceProperties.DEVICE_TYPE;
  }

  @Override
  public PerfDebugOverlay getPerfDebugOverlay() {
    return mPerfDebugOverlay;
  }

  @Override
  public boolean isOverlayHeadLocked() {
    return PersistentSettingsManager.get().getBoolean(OVERLAY_HEADLOCKED_KEY,
                                                      OVERLAY_HEADLOCKED_DEFAULT);
  }

  @Override
  public boolean isOverlayCaptureAllowed() {
    return PersistentSettingsManager.get().getBoolean(OVERLAY_CAPTURE_ALLOWED_KEY,
                                                      OVERLAY_CAPTURE_ALLOWED_DEFAULT);
  }

  /**
   * A value saved earlier as int n is read as n + 0.5, so a stored 2 becomes 2.5; the int default
   * of 1 maps to 1.5, matching OVERLAY_SCALE_DEFAULT.
   */
  @Override
  public float getOverlayScale() {
    try {
      // Retrieving it as float.
      return PersistentSettingsManager.get().getFloat(OVERLAY_SCALE_KEY, OVERLAY_SCALE_DEFAULT);
    } catch (ClassCastException e) {
      // If not, then we get it as int (to support any old int settings values we might have stored)
      // but then convert to float.
      return PersistentSettingsManager.get().getInt(OVERLAY_SCALE_KEY, 1) + 0.5f;
    }
  }

  @Override
  public float getOverlayPitch() {
    return PersistentSettingsManager.get().getFloat(OVERLAY_PITCH_KEY, OVERLAY_PITCH_DEFAULT);
  }

  @Override
  public float getOverlayYaw() {
    return PersistentSettingsManager.get().getFloat(OVERLAY_YAW_KEY, OVERLAY_YAW_DEFAULT);
  }

  @Override
  public float getOverlayDistance() {
    return PersistentSettingsManager.get().getFloat(OVERLAY_DISTANCE_KEY, OVERLAY_DISTANCE_DEFAULT);
  }

  @Override
  public boolean isDroppedFrameScreenshotEnabled() {
    return PersistentSettingsManager.get().getBoolean(DROPPED_FRAME_SCREENSHOT_KEY,
                                                      DROPPED_FRAME_SCREENSHOT_DEFAULT);
  }

  @Override
  public int getDroppedFrameCountLimit() {
    return PersistentSettingsManager.get().getInt(DROPPED_FRAME_COUNT_LIMIT_KEY,
                                                  DROPPED_FRAME_COUNT_LIMIT_DEFAULT);
  }

  @Override
  public int getDroppedFrameTimeLimit() {
    return PersistentSettingsManager.get().getInt(DROPPED_FRAME_TIME_LIMIT_KEY,
                                                  DROPPED_FRAME_TIME_LIMIT_DEFAULT);
  }

  @Override
  public void setOverlayScale(float scale) {
    // The change test uses the raw argument, so an out-of-range request is written even when its
    // clamped value equals the stored one; for example 5.0 stores 3.0 and 0.2 stores 1.0.
    if (scale != getOverlayScale()) {
      PersistentSettingsManager.get().setFloat(OVERLAY_SCALE_KEY, Math.max(1.0f, Math.min(3.0f, scale)));
    }
  }

  @Override
  public void setOverlayPitch(float pitch) {
    // Pitch is clamped to -90..90, so 120 stores 90.
    if (pitch != getOverlayPitch()) {
      PersistentSettingsManager.get().setFloat(OVERLAY_PITCH_KEY,
                                               Math.max(-90.0f, Math.min(90.0f, pitch)));
    }
  }

  @Override
  public void setOverlayYaw(float yaw) {
    // Yaw is clamped to -180..180, so -200 stores -180.
    if (yaw != getOverlayYaw()) {
      PersistentSettingsManager.get().setFloat(OVERLAY_YAW_KEY,
                                               Math.max(-180.0f, Math.min(180.0f, yaw)));
    }
  }

  @Override
  public void setOverlayDistance(float distance) {
    // Distance is clamped to 0.1..2.0, so 0 stores 0.1 and 3 stores 2.0.
    if (distance != getOverlayDistance()) {
      PersistentSettingsManager.get().setFloat(OVERLAY_DISTANCE_KEY,
                                               Math.max(0.1f, Math.min(2.0f, distance)));
    }
  }

  @Override
  public void setOverlayHeadLocked(boolean headLocked) {
    // Booleans need no clamping; writing only on change avoids a redundant store.
    if (headLocked != isOverlayHeadLocked()) {
      PersistentSettingsManager.get().setBoolean(OVERLAY_HEADLOCKED_KEY, headLocked);
    }
  }

  @Override
  public void allowOverlayCapture(boolean allow) {
    if (allow != isOverlayCaptureAllowed()) {
      PersistentSettingsManager.get().setBoolean(OVERLAY_CAPTURE_ALLOWED_KEY, allow);
    }
  }

  @Override
  public void enableDroppedFrameScreenshot(boolean enable) {
    if (enable != isDroppedFrameScreenshotEnabled()) {
      PersistentSettingsManager.get().setBoolean(DROPPED_FRAME_SCREENSHOT_KEY, enable);
    }
  }

  @Override
  public void setDroppedFrameCountLimit(int count) {
    // Clamped to 1..20, so a count of 0 stores 1 and 50 stores 20.
    if (count != getDroppedFrameCountLimit()) {
      PersistentSettingsManager.get().setInt(DROPPED_FRAME_COUNT_LIMIT_KEY,
                                             Math.max(1, Math.min(20, count)));
    }
  }

  @Override
  public void setDroppedFrameTimeLimit(int time) {
    // Clamped to 5..120, so 2 stores 5.
    if (time != getDroppedFrameTimeLimit()) {
      PersistentSettingsManager.get().setInt(DROPPED_FRAME_TIME_LIMIT_KEY,
                                             Math.max(5, Math.min(120, time)));
    }
  }

  @Override
  public boolean isLowFpsScreenshotEnabled() {
    return PersistentSettingsManager.get().getBoolean(LOW_FPS_SCREENSHOT_KEY,
                                                      LOW_FPS_SCREENSHOT_DEFAULT);
  }

  @Override
  public void enableLowFpsScreenshot(boolean enable) {
    if (enable != isLowFpsScreenshotEnabled()) {
      PersistentSettingsManager.get().setBoolean(LOW_FPS_SCREENSHOT_KEY, enable);
    }
  }

  @Override
  public int getLowFpsScreenshotThreshold() {
    return PersistentSettingsManager.get().getInt(LOW_FPS_SCREENSHOT_THRESHOLD_KEY,
                                                  LOW_FPS_SCREENSHOT_THRESHOLD_DEFAULT);
  }

  @Override
  public void setLowFpsScreenshotThreshold(int fps) {
    if (fps != getLowFpsScreenshotThreshold()) {
      // Clamped to 1..90, so 0 stores 1 and 120 stores 90.
      PersistentSettingsManager.get().setInt(LOW_FPS_SCREENSHOT_THRESHOLD_KEY,
                                             Math.max(1, Math.min(90, fps)));
    }
  }

  @Override
  public int getLowFpsScreenshotCooldown() {
    return PersistentSettingsManager.get().getInt(LOW_FPS_SCREENSHOT_COOLDOWN_KEY,
                                                  LOW_FPS_SCREENSHOT_COOLDOWN_DEFAULT);
  }

  @Override
  public void setLowFpsScreenshotCooldown(int seconds) {
    if (seconds != getLowFpsScreenshotCooldown()) {
      // Clamped to 1..30, so 60 stores 30.
      PersistentSettingsManager.get().setInt(LOW_FPS_SCREENSHOT_COOLDOWN_KEY,
                                             Math.max(1, Math.min(30, seconds)));
    }
  }

  @Override
  public boolean isStatsEnabled() {
    // Stats and graphs default to on, while the other overlay display flags below default to off.
    return PersistentSettingsManager.get().getBoolean(ENABLE_STATS_KEY, true);
  }

  @Override
  public void enableStats(boolean enabled) {
    if (enabled != isStatsEnabled()) {
      // The overlay is updated before the key is written; when the value is unchanged neither step
      // runs.
      mPerfDebugOverlay.EnableStats(enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_STATS_KEY, enabled);
    }
  }

  @Override
  public boolean isGraphsEnabled() {
    return PersistentSettingsManager.get().getBoolean(ENABLE_GRAPHS_KEY, true);
  }

  @Override
  public void enableGraphs(boolean enabled) {
    if (enabled != isGraphsEnabled()) {
      mPerfDebugOverlay.EnableGraphs(enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_GRAPHS_KEY, enabled);
    }
  }

  @Override
  public boolean isDebugDataEnabled() {
    return PersistentSettingsManager.get().getBoolean(ENABLE_DEBUG_DATA_KEY, false);
  }

  @Override
  public void enableDebugData(boolean enabled) {
    if (enabled != isDebugDataEnabled()) {
      mPerfDebugOverlay.EnableDebugData(enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_DEBUG_DATA_KEY, enabled);
    }
  }

  @Override
  public boolean isCustomStatOrderEnabled() {
    return PersistentSettingsManager.get().getBoolean(
        ENABLE_CUSTOM_STAT_ORDER_KEY, false);
  }

  @Override
  public void enableCustomStatOrder(boolean enabled) {
    if (enabled != isCustomStatOrderEnabled()) {
      mPerfDebugOverlay.EnableCustomStatOrder(enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_CUSTOM_STAT_ORDER_KEY, enabled);
    }
  }

  @Override
  public boolean isCustomGraphOrderEnabled() {
    return PersistentSettingsManager.get().getBoolean(
        ENABLE_CUSTOM_GRAPH_ORDER_KEY, false);
  }

  @Override
  public void enableCustomGraphOrder(boolean enabled) {
    if (enabled != isCustomGraphOrderEnabled()) {
      mPerfDebugOverlay.EnableCustomGraphOrder(enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_CUSTOM_GRAPH_ORDER_KEY, enabled);
    }
  }

  @Override
  public boolean areAppStatsAndGraphsHidden() {
    return PersistentSettingsManager.get().getBoolean(
        HIDE_APP_STATS_AND_GRAPHS_KEY, false);
  }

  @Override
  public void hideAppStatsAndGraphs(boolean hidden) {
    if (hidden != areAppStatsAndGraphsHidden()) {
      mPerfDebugOverlay.HideAppStatsAndGraphs(hidden);
      PersistentSettingsManager.get().setBoolean(HIDE_APP_STATS_AND_GRAPHS_KEY, hidden);
    }
  }

  @Override
  public boolean isStatEnabled(int stat) {
    // Built-in stats default to off; the array lookup means an index outside METRIC_NAME throws
    // instead of returning false.
    boolean enabled = PersistentSettingsManager.get().getBoolean(
        ENABLE_STAT_KEY_BASE + ovrMetric.METRIC_NAME[stat], false);
    // Availability overrides the stored value, so an unavailable stat always reads as disabled
    // even if it was saved as enabled.
    if (!isStatAvailable(stat))
      enabled = false;
    return enabled;
  }

  @Override
  public boolean isStatEnabled(String appName, String statName) {
    // App stats default to on unless AppMetricsManager has a definition, whose show-stat flag then
    // decides the default.
    boolean defValue = true;
    final AppMetric metricDef = AppMetricsManager.getMetricDefinition(appName, statName);
    if (metricDef != null) {
      defValue = metricDef.getShowStat();
    }

    // For app "Foo" and stat "fps" the key is "Fooperf_debug_enable_stat_fps".
    boolean enabled = PersistentSettingsManager.get().getBoolean(
        appName + ENABLE_STAT_KEY_BASE + statName, defValue);
    if (!isStatAvailable(appName, statName))
      enabled = false;
    return enabled;
  }

  @Override
  public void enableStat(int stat, boolean enabled) {
    // The comparison uses the effective value, which is false for an unavailable stat: disabling
    // one is a no-op, and enabling one reaches the availability check and returns without touching
    // the overlay or storage.
    if (enabled != isStatEnabled(stat)) {
      if (!isStatAvailable(stat)) {
        return;
      }

      mPerfDebugOverlay.EnableStat(stat, enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_STAT_KEY_BASE +
                                                     ovrMetric.METRIC_NAME[stat],
                                                 enabled);
    }
  }

  @Override
  public void enableStat(String appName, String statName, boolean enabled) {

    if (enabled != isStatEnabled(appName, statName)) {
      if (!isStatAvailable(appName, statName)) {
        return;
      }

      // Same order as the built-in overload: overlay first, then the stored key.
      mPerfDebugOverlay.EnableStat(appName, statName, enabled);
      PersistentSettingsManager.get().setBoolean(
          appName + ENABLE_STAT_KEY_BASE + statName, enabled);
    }
  }

  @Override
  public int getStatSortPriority(int stat) {
    // When nothing is stored, the overlay's static default priority for this stat is used.
    return PersistentSettingsManager.get().getInt(
        STAT_SORT_PRIORITY_KEY_BASE + ovrMetric.METRIC_NAME[stat],
        PerfDebugOverlay.GetDefaultStatSortPriority(stat));
  }

  @Override
  public int getStatSortPriority(String appName, String statName) {
    return PersistentSettingsManager.get().getInt(
        appName + STAT_SORT_PRIORITY_KEY_BASE + statName,
        PerfDebugOverlay.GetDefaultStatSortPriority(appName, statName));
  }

  @Override
  public void setStatSortPriority(int stat, int index) {
    // Priorities are stored as given, with no clamping or check against other stats' priorities.
    if (getStatSortPriority(stat) != index) {
      mPerfDebugOverlay.SetStatSortPriority(stat, index);
      PersistentSettingsManager.get().setInt(STAT_SORT_PRIORITY_KEY_BASE +
                                                 ovrMetric.METRIC_NAME[stat],
                                             index);
    }
  }

  @Override
  public void setStatSortPriority(String appName, String statName, int index) {
    if (getStatSortPriority(appName, statName) != index) {
      mPerfDebugOverlay.SetStatSortPriority(appName, statName, index);
      PersistentSettingsManager.get().setInt(
          appName + STAT_SORT_PRIORITY_KEY_BASE + statName, index);
    }
  }

  @Override
  public boolean isGraphEnabled(int stat) {
    boolean enabled = PersistentSettingsManager.get().getBoolean(
        ENABLE_GRAPH_KEY_BASE + ovrMetric.METRIC_NAME[stat],
        (stat == ovrMetric.METRIC_AVERAGE_FRAME_RATE)); // On by default only for the frame rate
    if (!isStatAvailable(stat))
      enabled = false;
    return enabled;
  }

  @Override
  public boolean isGraphEnabled(String appName, String statName) {
    // As with isStatEnabled, the default is on unless a registered metric definition supplies its
    // show-graph flag.
    boolean defValue = true;
    final AppMetric metricDef = AppMetricsManager.getMetricDefinition(appName, statName);
    if (metricDef != null) {
      defValue = metricDef.getShowGraph();
    }

    boolean enabled = PersistentSettingsManager.get().getBoolean(
        appName + ENABLE_GRAPH_KEY_BASE + statName, defValue);
    if (!isStatAvailable(appName, statName))
      enabled = false;
    return enabled;
  }

  @Override
  public void enableGraph(int stat, boolean enabled) {
    // An unavailable stat reads as false here, so only an enable request can reach the
    // availability check, which then returns before anything changes.
    if (enabled != isGraphEnabled(stat)) {
      if (!isStatAvailable(stat)) {
        return;
      }

      mPerfDebugOverlay.EnableGraph(stat, enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_GRAPH_KEY_BASE +
                                                     ovrMetric.METRIC_NAME[stat],
                                                 enabled);
    }
  }

  @Override
  public void enableGraph(String appName, String statName, boolean enabled) {
    if (enabled != isGraphEnabled(appName, statName)) {
      if (!isStatAvailable(appName, statName)) {
        return;
      }

      mPerfDebugOverlay.EnableGraph(appName, statName, enabled);
      PersistentSettingsManager.get().setBoolean(
          appName + ENABLE_GRAPH_KEY_BASE + statName, enabled);
    }
  }

  @Override
  public int getGraphSortPriority(int stat) {
    // Falls back to the overlay's default graph priority when no value has been stored.
    return PersistentSettingsManager.get().getInt(
        GRAPH_SORT_PRIORITY_KEY_BASE + ovrMetric.METRIC_NAME[stat],
        PerfDebugOverlay.GetDefaultGraphSortPriority(stat));
  }

  @Override
  public int getGraphSortPriority(String appName, String statName) {
    return PersistentSettingsManager.get().getInt(
        appName + GRAPH_SORT_PRIORITY_KEY_BASE + statName,
        PerfDebugOverlay.GetDefaultGraphSortPriority(appName, statName));
  }

  @Override
  public void setGraphSortPriority(int stat, int index) {
    // The overlay is told about the new priority before it is written to storage.
    if (getGraphSortPriority(stat) != index) {
      mPerfDebugOverlay.SetGraphSortPriority(stat, index);
      PersistentSettingsManager.get().setInt(GRAPH_SORT_PRIORITY_KEY_BASE +
                                                 ovrMetric.METRIC_NAME[stat],
                                             index);
    }
  }

  @Override
  public void setGraphSortPriority(String appName, String statName, int index) {
    if (getGraphSortPriority(appName, statName) != index) {
      mPerfDebugOverlay.SetGraphSortPriority(appName, statName, index);
      PersistentSettingsManager.get().setInt(
          appName + GRAPH_SORT_PRIORITY_KEY_BASE + statName, index);
    }
  }

  @Override
  public boolean areGpuProfilerStatsAvailable() {
    // Either property set to "1" is enough; a missing property comes back as null and counts as
    // off.
    final String gpuProfilingService = DeviceProperties.getSystemProperty(GPU_PROFILING_SERVICE_SYSTEM_PROP);

    String gpuProfiler = DeviceProperties.getSystemProperty(GPU_PROFILER_SYSTEM_PROP);

    return (gpuProfilingService != null && gpuProfilingService.equals("1")) || (gpuProfiler != null && gpuProfiler.equals("1"));
  }

  @Override
  public boolean areMemoryStatsAvailable() {
    // Worked cases: version 38 or the fallback 9 returns true; version 40 or higher on a known
    // device type returns true; version 39, or an Unknown device type, depends on the live memory
    // profiling property being "1".
    final int driverVersion = getVrDriverVersion();
    if (driverVersion < 39) {
      return true;
    }

    if (DeviceProperties.DEVICE_TYPE != DeviceType.Unknown && driverVersion >= 40) {
      return true;
    }

    String enableLiveMemoryProfiling = DeviceProperties.getSystemProperty(ENABLE_LIVE_MEMORY_PROFILING_SYSTEM_PROP);
    return (enableLiveMemoryProfiling != null && enableLiveMemoryProfiling.equals("1"));
  }

  @Override
  public boolean areFaceTrackingStatsAvailable() {
    // Face and eye tracking availability is decided by ovrMetric from the device type alone, not
    // from stored settings.
    return ovrMetric.areFaceTrackingStatsAvailable(DeviceProperties.DEVICE_TYPE);
  }

  @Override
  public boolean areEyeTrackingStatsAvailable() {
    return ovrMetric.areEyeTrackingStatsAvailable(DeviceProperties.DEVICE_TYPE);
  }

  @Override
  public void enableOverlay(boolean enabled) {
    if (enabled != isOverlayEnabled()) {
      // Unlike the display toggles, enabling the overlay is only persisted and is not forwarded to
      // mPerfDebugOverlay here.
      PersistentSettingsManager.get().setBoolean(OVERLAY_ENABLED_KEY, enabled);
    }
  }

  @Override
  public boolean isOverlayEnabled() {
    return PersistentSettingsManager.get().getBoolean(OVERLAY_ENABLED_KEY, false);
  }

  @Override
  public boolean isRecordingMetricsEnabled() {
    // Recording defaults to off and, like overlay enablement, is stored without notifying the
    // overlay.
    return PersistentSettingsManager.get().getBoolean(
        RECORDING_METRICS_ENABLED_KEY, false);
  }

  @Override
  public boolean isAppNameEnabled() {
    return PersistentSettingsManager.get().getBoolean(ENABLE_APP_NAME_KEY, false);
  }

  @Override
  public void enableAppName(boolean enabled) {
    if (enabled != isAppNameEnabled()) {
      // App name, play time and timestamp toggles all follow the same pattern: skip when
      // unchanged, update the overlay, then persist.
      mPerfDebugOverlay.EnableAppName(enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_APP_NAME_KEY, enabled);
    }
  }

  @Override
  public boolean isPlayTimeEnabled() {
    return PersistentSettingsManager.get().getBoolean(ENABLE_PLAY_TIME_KEY, false);
  }

  @Override
  public void enablePlayTime(boolean enabled) {
    if (enabled != isPlayTimeEnabled()) {
      mPerfDebugOverlay.EnablePlayTime(enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_PLAY_TIME_KEY, enabled);
    }
  }

  @Override
  public boolean isTimestampEnabled() {
    return PersistentSettingsManager.get().getBoolean(ENABLE_TIMESTAMP_KEY, false);
  }

  @Override
  public void enableTimestamp(boolean enabled) {
    if (enabled != isTimestampEnabled()) {
      mPerfDebugOverlay.EnableTimestamp(enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_TIMESTAMP_KEY, enabled);
    }
  }

  @Override
  public boolean isTimestampPerFrameEnabled() {
    return PersistentSettingsManager.get().getBoolean(
        ENABLE_TIMESTAMP_PER_FRAME_KEY, false);
  }

  @Override
  public void enableTimestampPerFrame(boolean enabled) {
    if (enabled != isTimestampPerFrameEnabled()) {
      mPerfDebugOverlay.EnableTimestampPerFrame(enabled);
      PersistentSettingsManager.get().setBoolean(ENABLE_TIMESTAMP_PER_FRAME_KEY, enabled);
    }
  }

  @Override
  public void enableRecordingMetrics(boolean enabled) {
    if (enabled != isRecordingMetricsEnabled()) {
      PersistentSettingsManager.get().setBoolean(RECORDING_METRICS_ENABLED_KEY, enabled);
    }
  }

  /* Hardware rendering is on from API 23 onward; it cannot be toggled.
   */
  @Override
  public boolean isHardwareRenderEnabled() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  @Override
  public void enableHardwareRender(boolean enabled) {}

  @Override
  public boolean hasPermission(String permission) {
    // Context.checkSelfPermission exists from API 23; the result is true only for
    // PERMISSION_GRANTED.
    return App.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public boolean canRequestPermissions() {
    // Always reports that runtime permission requests can be made.
    return true;
  }

  @Override
  public boolean isInternalAppMetricsRecordingEnabled() {
    // Calling equals on the literal lets a missing (null) property return false without a separate
    // null check.
    return "1".equals(
        DeviceProperties.getSystemProperty(ENABLE_INTERNAL_APP_METRICS_RECORDING_SYSTEM_PROP));
  }

  @Override
  public Backend getPreferredNativeRendererBackend() {
    // With OpenXR Vulkan native rendering supported the default backend is OPENXR_VULKAN,
    // otherwise VRAPI_GLES.
    boolean isOpenXrSupported = Feature.isSupported(Feature.OPENXR_VULKAN_NATIVE_RENDERING);
    Backend defaultBackend = isOpenXrSupported ? Backend.OPENXR_VULKAN : Backend.VRAPI_GLES;

    // The backend is stored as its enum ordinal, so reordering Backend constants changes what
    // saved values mean, and an ordinal past the end of values() throws.
    int backendOrdinal = PersistentSettingsManager.get().getInt(PREFERRED_NATIVE_RENDERER_BACKEND_KEY, defaultBackend.ordinal());

    // Device not OpenXR-ready: force VrApi backend.
    if (!isOpenXrSupported && backendOrdinal == Backend.OPENXR_VULKAN.ordinal())
      return Backend.VRAPI_GLES;

    return Backend.values()[backendOrdinal];
  }

  @Override
  public void setPreferredNativeRendererBackend(Backend backend) {
    // Writes unconditionally and accepts any backend; the support check happens only when the
    // preference is read back.
    PersistentSettingsManager.get().setInt(PREFERRED_NATIVE_RENDERER_BACKEND_KEY, backend.ordinal());
  }
}
