/*
 * Declares a device's stored settings as abstract getters and setters. From them it derives which
 * built-in stats exist and can be shown, and a JSON dump of the settings. Subclasses supply the
 * storage and the device facts. isStatHidden checks the device's cores, face and eye tracking and
 * the TAA feature; isStatAvailable adds the profiler and memory checks on top; and asJSONString
 * reads every getter once. Built-in stats are addressed by ovrMetric id, and app-defined stats by
 * app and metric name.
 */
package com.lorletix.ovrmonitormetricsservice.device;

import android.content.Context;

import com.lorletix.ovrmonitormetricsservice.AppMetricsManager;
import com.lorletix.ovrmonitormetricsservice.Feature;
import com.lorletix.ovrmonitormetricsservice.OVRMonitorMetricsServiceBase;
import com.lorletix.ovrmonitormetricsservice.PerfDebugOverlay;
import com.lorletix.ovrmonitormetricsservice.log.Log;
import com.lorletix.ovrmonitormetricsservice.ovrMetric;
import com.lorletix.ovrmonitormetricsservice.rendering.NativeOverlayRenderer.Backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of a device. Stats are indexed by ovrMetric id; app-defined stats by app and
 * metric name.
 */
public abstract class SettingsConfig {
  private static final String TAG = "SettingsConfig";

  /**
   * The type drives ovrMetric.doesCoreExistOnDevice in isStatHidden, so it decides which per-core
   * stats exist on this device.
   */
  public abstract DeviceType getDeviceType();

  public abstract PerfDebugOverlay getPerfDebugOverlay();

  /**
   * Overlay placement and capture values; asJSONString writes each of these getters under its own
   * key, such as overlayScale and overlayCaptureAllowed.
   */
  public abstract boolean isOverlayHeadLocked();

  public abstract boolean isOverlayCaptureAllowed();

  public abstract float getOverlayScale();

  public abstract float getOverlayPitch();

  public abstract float getOverlayYaw();

  public abstract float getOverlayDistance();

  /**
   * Screenshot triggers on dropped frames and on low frame rate. Their limits, threshold and
   * cooldown are written to JSON next to the switches.
   */
  public abstract boolean isDroppedFrameScreenshotEnabled();

  public abstract int getDroppedFrameCountLimit();

  public abstract int getDroppedFrameTimeLimit();

  public abstract void setOverlayScale(float scale);

  public abstract void setOverlayPitch(float pitch);

  public abstract void setOverlayYaw(float yaw);

  public abstract void setOverlayDistance(float distance);

  public abstract void setOverlayHeadLocked(boolean headLocked);

  public abstract void allowOverlayCapture(boolean allow);

  public abstract void enableDroppedFrameScreenshot(boolean enable);

  public abstract void setDroppedFrameCountLimit(int count);

  public abstract void setDroppedFrameTimeLimit(int time);

  public abstract boolean isLowFpsScreenshotEnabled();

  public abstract void enableLowFpsScreenshot(boolean enable);

  public abstract int getLowFpsScreenshotThreshold();

  public abstract void setLowFpsScreenshotThreshold(int fps);

  public abstract int getLowFpsScreenshotCooldown();

  public abstract void setLowFpsScreenshotCooldown(int seconds);

  /**
   * Section switches for the overlay. asJSONString writes isGraphsEnabled under the key
   * graphEnabled and the per-graph list under graphs, so the two keys must be kept apart when
   * reading its output.
   */
  public abstract boolean isStatsEnabled();

  public abstract void enableStats(boolean enabled);

  public abstract boolean isGraphsEnabled();

  public abstract void enableGraphs(boolean enabled);

  public abstract boolean isDebugDataEnabled();

  public abstract void enableDebugData(boolean enabled);

  /**
   * PerfDebugOverlay uses the sort priorities only while the matching custom order switch is on.
   */
  public abstract boolean isCustomStatOrderEnabled();

  public abstract void enableCustomStatOrder(boolean enabled);

  public abstract boolean isCustomGraphOrderEnabled();

  public abstract void enableCustomGraphOrder(boolean enabled);

  public abstract boolean areAppStatsAndGraphsHidden();

  public abstract void hideAppStatsAndGraphs(boolean hidden);

  /**
   * Per-stat switches come in two forms: by ovrMetric id for built-in stats, and by app and metric
   * name for stats an app defines. asJSONString lists only the id form, so choices for app-defined
   * stats do not appear in its output.
   */
  public abstract boolean isStatEnabled(int stat);

  public abstract boolean isStatEnabled(String appName, String statName);

  public abstract void enableStat(int stat, boolean enabled);

  public abstract void enableStat(String appName, String statName, boolean enabled);

  /**
   * Lower priorities show first, because PerfDebugOverlay sorts its metrics in ascending order.
   */
  public abstract int getStatSortPriority(int stat);

  public abstract int getStatSortPriority(String appName, String statName);

  public abstract void setStatSortPriority(int stat, int index);

  public abstract void setStatSortPriority(String appName, String statName, int index);

  public abstract boolean isGraphEnabled(int stat);

  public abstract boolean isGraphEnabled(String appName, String statName);

  public abstract void enableGraph(int stat, boolean enabled);

  public abstract void enableGraph(String appName, String statName, boolean enabled);

  public abstract int getGraphSortPriority(int stat);

  public abstract int getGraphSortPriority(String appName, String statName);

  public abstract void setGraphSortPriority(int stat, int index);

  public abstract void setGraphSortPriority(String appName, String statName, int index);

  /**
   * These flags feed isStatHidden and isStatAvailable. The face and eye tracking flags hide their
   * stats outright, while the GPU profiler and memory flags only make their stats unavailable.
   */
  public abstract boolean areGpuProfilerStatsAvailable();

  public abstract boolean areMemoryStatsAvailable();

  public abstract boolean areFaceTrackingStatsAvailable();

  public abstract boolean areEyeTrackingStatsAvailable();

  public abstract void enableOverlay(boolean enabled);

  public abstract boolean isOverlayEnabled();

  public abstract boolean isRecordingMetricsEnabled();

  public abstract boolean isAppNameEnabled();

  public abstract void enableAppName(boolean enabled);

  public abstract boolean isPlayTimeEnabled();

  public abstract void enablePlayTime(boolean enabled);

  /**
   * A per-frame timestamp makes PerfDebugOverlay redraw on every texture request, since the shown
   * time then includes milliseconds.
   */
  public abstract boolean isTimestampEnabled();

  public abstract void enableTimestamp(boolean enabled);

  public abstract boolean isTimestampPerFrameEnabled();

  public abstract void enableTimestampPerFrame(boolean enabled);

  public abstract void enableRecordingMetrics(boolean enabled);

  public abstract boolean isHardwareRenderEnabled();

  public abstract void enableHardwareRender(boolean enabled);

  public abstract boolean hasPermission(String permission);

  public abstract boolean canRequestPermissions();

  public abstract boolean isInternalAppMetricsRecordingEnabled();

  /**
   * asJSONString calls name() on the returned value, so this must not return null.
   */
  public abstract Backend getPreferredNativeRendererBackend();

  public abstract void setPreferredNativeRendererBackend(Backend backend);
  /**
   * A stat that does not exist on this device: a CPU core the device lacks, face or eye tracking
   * stats where that tracking is unavailable, and TAA stats where the feature is unsupported.
   */
  public boolean isStatHidden(int stat) {
    // Any single condition hides the stat. Example: an eye-tracking stat on a device without eye
    // tracking is hidden even when its core check passes.
    return !ovrMetric.doesCoreExistOnDevice(getDeviceType(), stat)
        || (ovrMetric.isFaceTrackingStat(stat) && !areFaceTrackingStatsAvailable())
        || (ovrMetric.isEyeTrackingStat(stat) && !areEyeTrackingStatsAvailable())
        || (ovrMetric.isTaaStat(stat) && !Feature.isSupported(Feature.TAA_STATS));
  }

  /**
   * A stat that can be shown now: it is not hidden, and GPU profiler and memory stats also need
   * their profiling to be available.
   */
  public boolean isStatAvailable(int stat) {
    // A hidden stat is never available. A GPU profiler stat whose profiler data is off is
    // unavailable without being hidden, so it comes back once areGpuProfilerStatsAvailable returns
    // true.
    return !isStatHidden(stat)
        && !(ovrMetric.isGpuProfilerStat(stat) && !areGpuProfilerStatsAvailable())
        && !(ovrMetric.isMemoryStat(stat) && !areMemoryStatsAvailable());
  }

  /**
   * An app-defined stat is available once the app has defined it.
   */
  public boolean isStatAvailable(String appName, String statName) {
    // No device checks apply here: a name counts as available as soon as AppMetricsManager maps it
    // to an id other than METRIC_NONE.
    return AppMetricsManager.getMetricId(appName, statName) != AppMetricsManager.METRIC_NONE;
  }

  /**
   * Every setting as one JSON object. The keys that OVRMonitorMetricsServiceBase.setServiceConfig
   * reads come first, so its output can be set again; "stats" and "graphs" list the enabled ones by
   * metric name.
   */
  public String asJSONString(Context context) {
    // Each getter is called once, and a failing put anywhere abandons the whole object.
    try {
      JSONObject json = new JSONObject();
      json.put("overlayEnabled", isOverlayEnabled());
      json.put("statsEnabled", isStatsEnabled());
      json.put("graphEnabled", isGraphsEnabled());
      json.put("recordingMetricsEnabled", isRecordingMetricsEnabled());
      json.put("overlayHeadLocked", isOverlayHeadLocked());
      json.put("overlayScale", getOverlayScale());
      json.put("overlayDistance", getOverlayDistance());
      json.put("overlayPitch", getOverlayPitch());
      json.put("overlayYaw", getOverlayYaw());
      json.put("overlayCaptureAllowed", isOverlayCaptureAllowed());
      json.put("droppedFrameScreenshotEnabled", isDroppedFrameScreenshotEnabled());
      json.put("droppedFrameCountLimit", getDroppedFrameCountLimit());
      json.put("droppedFrameTimeLimit", getDroppedFrameTimeLimit());
      json.put("lowFpsScreenshotEnabled", isLowFpsScreenshotEnabled());
      json.put("lowFpsScreenshotThreshold", getLowFpsScreenshotThreshold());
      json.put("lowFpsScreenshotCooldown", getLowFpsScreenshotCooldown());
      // dataServiceActive is read from OVRMonitorMetricsServiceBase rather than from this object.
      json.put("dataServiceActive", OVRMonitorMetricsServiceBase.isDataServiceActive());
      json.put("debugDataEnabled", isDebugDataEnabled());
      json.put("appNameEnabled", isAppNameEnabled());
      json.put("playTimeEnabled", isPlayTimeEnabled());
      json.put("timestampEnabled", isTimestampEnabled());
      json.put("timestampPerFrameEnabled", isTimestampPerFrameEnabled());
      json.put("customStatOrderEnabled", isCustomStatOrderEnabled());
      json.put("customGraphOrderEnabled", isCustomGraphOrderEnabled());
      json.put("appStatsAndGraphsHidden", areAppStatsAndGraphsHidden());
      json.put("preferredNativeRendererBackend", getPreferredNativeRendererBackend().name());
      JSONArray stats = new JSONArray();
      JSONArray graphs = new JSONArray();
      // Every built-in id from 0 to METRIC_MAX_AGGREGATED - 1 is checked. An enabled stat is
      // listed by its METRIC_NAME entry even when it is hidden or unavailable on this device, and
      // a stat whose switch is off is left out.
      for (int stat = 0; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
        if (isStatEnabled(stat)) {
          stats.put(ovrMetric.METRIC_NAME[stat]);
        }
        if (isGraphEnabled(stat)) {
          graphs.put(ovrMetric.METRIC_NAME[stat]);
        }
      }
      json.put("stats", stats);
      json.put("graphs", graphs);
      return json.toString();
    } catch (JSONException e) {
      // JSONObject.put throws JSONException for a NaN or infinite number, such as a NaN overlay
      // scale. The error is then logged, and "{}" is returned instead of partial output.
      Log.e(TAG, "Failed to write the settings as JSON", e);
      return "{}";
    }
  }
}
