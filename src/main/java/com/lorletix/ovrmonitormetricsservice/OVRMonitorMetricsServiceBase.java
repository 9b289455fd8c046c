/*
 * Receives performance metrics from client apps, turns them into DataEvents and hands them to
 * DeviceManager, while tracking which app is in the foreground, taking screenshots on dropped or
 * slow frames and deriving GPU profiler stats. The public static entry points filter out ignored
 * or invalid senders. The debug-string methods add events at once on the caller's thread, while
 * metrics packets are posted as a MetricsProcessingRunnable to a main-looper handler, so parsing,
 * foreground tracking and derived stats all run in order on the main thread. Static state such as
 * the monitored and foreground app names, screenshot timestamps and the heartbeat counter is
 * shared by those runnables. This class starts and stops the GPU profiler by posting to its own
 * HandlerThread: on bind, on unbind and when the foreground app changes. Readers can fetch the
 * latest event as JSON, a BOOTTIME-stamped snapshot, or the settings, which setServiceConfig can
 * change field by field.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.DeviceProperties;
import com.lorletix.ovrmonitormetricsservice.log.Log;
import com.lorletix.ovrmonitormetricsservice.rendering.OverlayRenderingManager;
import com.lorletix.ovrmonitormetricsservice.telemetry.TelemetryHelper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OVRMonitorMetricsServiceBase extends Service {
  /**
   * Returned unchanged by getAidlServiceVersion.
   */
  public static final int INTERFACE_VERSION = 35;

  private static final String TAG = "MetricsService";
  /**
   * Bound to the main looper, so every MetricsProcessingRunnable runs on the main thread in the
   * order it was posted, and the plain static fields below are only written from there.
   */
  private static final Handler mHandler = new Handler(Looper.getMainLooper());
  private static final DebugMemoryBridge mDebugMemoryBridge = new DebugMemoryBridge();
  /**
   * Package whose events get the per-app derived stats; set only through setForegroundApp, which
   * maps ShellEnv to the VrShell package.
   */
  private static String mMonitoredAppName;
  private static String mForegroundAppName;
  /**
   * Last time, in Clock.now() units, that the foreground app sent a metrics packet; used to decide
   * when another app has taken over.
   */
  private static long mForegroundAppLastUpdate;
  /**
   * Despite its name, this holds the last time the stale frame count was below the limit (or the
   * last reset); updateScreenshotCountdown measures how long the count has stayed at or above the
   * limit from this value.
   */
  private static long mForegroundAppLastUpdateAboveScreenshotThreshold;
  /** Tracks last low FPS screenshot time for cooldown. */
  private static long mLastLowFpsScreenshotTime;
  /**
   * Counts only regular metrics packets that reach the runnable; app-metric packets return before
   * it is incremented.
   */
  private static final AtomicInteger numMetricsEventsConsumed = new AtomicInteger(0);
  /**
   * Used as a bit mask in run(), so a heartbeat is logged on every 64th consumed packet.
   */
  private static final int METRICS_HEARTBEAT_EVENT_THRESHOLD = (1 << 6);  // Must be a power of 2.

  /** Application context for accessing PackageManager in static methods. */
  @SuppressLint("StaticFieldLeak") // Application context, not Activity - no leak
  private static volatile Context sAppContext;

  static {
    // Must be power of 2:
    if (Integer.bitCount(METRICS_HEARTBEAT_EVENT_THRESHOLD) != 1) {
      // Thrown during class initialization, so a bad constant stops the class from loading instead
      // of giving a wrong heartbeat rate.
      throw new java.lang.AssertionError("METRICS_HEARTBEAT_EVENT_THRESHOLD must be a power of 2");
    }
  }

  /**
   * Static fields initialize in text order: this thread is created and started before
   * sGpuProfilerHandler asks for its looper, and HandlerThread.getLooper waits until that looper
   * exists.
   */
  private static final HandlerThread sGpuProfilerThread = initGpuProfilerThread();

  @SuppressLint({"BadMethodUse-android.os.HandlerThread._Constructor",
                 "BadMethodUse-java.lang.Thread.start"})
  private static HandlerThread initGpuProfilerThread() {
    // All start and stop calls that this class posts to the GPU profiler run on this one thread,
    // so they never overlap each other.
    HandlerThread handlerThread = new HandlerThread("GpuProfilerInit");
    handlerThread.start();
    return handlerThread;
  }

  /**
   * The static block below hands this handler to OVRGpuProfiler; moving that block above this
   * field would pass null.
   */
  private static final Handler sGpuProfilerHandler =
      new Handler(sGpuProfilerThread.getLooper());

  static {
    // Set the handler before the profiler gets started
    OVRGpuProfiler.setBackgroundHandler(sGpuProfilerHandler);
  }

  /**
   * Controls whether data reporting is currently active.
   */
  private static volatile boolean sDataServiceActive = true;

  /** Receiver for user background events to hide overlay when user leaves. */
  private BroadcastReceiver mUserBackgroundReceiver;

  // Runnable to update metrics on the main thread.
  private static class MetricsProcessingRunnable implements Runnable {
    private final String appName;
    private final String appActivity;
    private final long time;
    private final String metricsJson;
    /**
     * When true, run() only updates MultiAppManager and AppMetricsManager and skips overlay,
     * heartbeat, parsing and foreground tracking.
     */
    private final boolean isAppMetrics;

    /**
     * Used for regular metrics packets, which are the non-app-metrics case.
     */
    public MetricsProcessingRunnable(String appName, String appActivity, long time, String metricsJson) {
      this(appName, appActivity, time, metricsJson, false);
    }

    public MetricsProcessingRunnable(String appName, String appActivity, long time, String metricsJson, boolean isAppMetrics) {
      this.appName = appName;
      this.appActivity = appActivity;
      this.time = time;
      this.metricsJson = metricsJson;
      this.isAppMetrics = isAppMetrics;
    }

    @Override
    public void run() {
      // Runs for both packet kinds, before anything else in run().
      MultiAppManager.update(appName, appActivity, time);

      if (isAppMetrics) {
        AppMetricsManager.updateMetrics(appName, appActivity, metricsJson);
        return;
      }

      // Each regular packet re-shows the overlay, even when the packet later fails to parse.
      OverlayRenderingManager.get().showOverlay();

      // Example: the 64th, 128th, 192nd packet give a masked value of 0 and log a heartbeat; any
      // other count leaves low bits set.
      if ((numMetricsEventsConsumed.incrementAndGet() &
           (METRICS_HEARTBEAT_EVENT_THRESHOLD - 1)) == 0) {
        TelemetryHelper.getInstance().logEvent("metrics_service_heartbeat");
      }

      long now = Clock.now();
      // Packets from apps that are not monitored are only parsed when multi-app mode is on;
      // otherwise they skip straight to foreground tracking.
      if (isMonitoredApp(appName) ||
          MultiAppManager.multiAppMode()) {
        // Returns null for empty or malformed JSON, in which case no event is stored for this
        // packet.
        DataEvent evt = parseDataEventJson(time, appName, metricsJson);
        if (evt != null) {
          // In multi-app mode the VrShell package becomes the monitored app, so later packets get
          // per-app derived stats only when they come from it.
          if (MultiAppManager.multiAppMode() &&
              !isMonitoredApp("com.lorletix.vrshell")) {
            setForegroundApp("com.lorletix.vrshell");
          }

          // Checked after the multi-app switch above, so a VrShell packet in multi-app mode gets
          // the per-app derived stats on the same run.
          if (isMonitoredApp(appName)) {
            // Compute USS from private dirty plus private clean when it isn't reported.
            if (evt.getStat(ovrMetric.METRIC_APPLICATION_USS_MB) == 0) {
              // A zero USS counts as not reported; for example, 300 private dirty plus 50 private
              // clean gives a USS of 350.
              evt.setStat(ovrMetric.METRIC_APPLICATION_USS_MB,
                          evt.getStat(ovrMetric.METRIC_APPLICATION_PRIVATE_DIRTY_MB) +
                          evt.getStat(ovrMetric.METRIC_APPLICATION_PRIVATE_CLEAN_MB));
            }
            // The VrShell package's own events are not merged with its own last event.
            if (!isVrShell(appName)) {
              updateVrShellMetrics(evt);
            }
            // The screenshot checks and profiler stats read the parsed frame rate, stale frame
            // count and eye buffer sizes, so they must follow parsing.
            updateScreenshotCountdown(evt, now);
            updateLowFpsScreenshot(evt, now);
            updateGpuProfilerMetrics(evt);
          }

          // Compute % of the recommended eye buffer height being utilized.
          int height = (evt.getStat(ovrMetric.METRIC_EYE_BUFFER_HEIGHT) & ~15) + 15;
          // The eye buffer height is rounded down to a multiple of 16 and then 15 is added, so
          // 1200 becomes 1215; that height times 100 over the device's recommended height, plus
          // the small constant, is truncated by the int cast to a whole percentage.
          evt.setStat(ovrMetric.METRIC_RENDER_SCALE,
                      (int) ((float) (height * 100) / DeviceProperties.DEVICE_RECOMMENDED_EYEBUFFER_HEIGHT +
                             0.0530303f));

          // AppMetricsManager gets the event before DeviceManager stores it.
          AppMetricsManager.getMetrics(appName, appActivity, evt);
          DeviceManager.get().addEvent(appName, appActivity, evt);
        }
      }

      // Runs for every regular packet, parsed or not, from any valid app.
      if (isForegroundApp(appName)) {
        // While packets keep coming from the foreground app, this timestamp is refreshed and the
        // 1000-unit switch window never opens for others.
        mForegroundAppLastUpdate = now;
      } else if (isVrShell(mMonitoredAppName) ||
                 now > mForegroundAppLastUpdate + 1000) {
        // A new foreground app was detected: reset the screenshot countdown.
        mForegroundAppLastUpdate = now;
        mForegroundAppLastUpdateAboveScreenshotThreshold = now;
        // Another app takes over when VrShell is the monitored app or the foreground app has sent
        // nothing for more than 1000 units; at startup the foreground name is null, so the first
        // packet always takes this branch once Clock.now() exceeds 1000. The screenshot countdown
        // is reset so the new app does not inherit the old app's dropped-frame time.
        setForegroundApp(appName);

        // Restart the profiler on the background thread.
        sGpuProfilerHandler.post(OVRMonitorMetricsServiceBase::startGpuProfiler);
      }
    }
  }

  /**
   * Keeps the application context for the static config and snapshot methods; until this runs they
   * leave out or return empty config data.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Store application context for use in static methods
    sAppContext = getApplicationContext();
    // Register receiver to hide overlay when user goes to background (home screen)
    mUserBackgroundReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "User going to background, hiding overlay");
        OverlayRenderingManager.get().hideOverlay();
      }
    };
    // Matches the unregister in onDestroy, so the receiver lives as long as the service.
    registerReceiver(mUserBackgroundReceiver, new IntentFilter(Intent.ACTION_USER_BACKGROUND));
  }

  /**
   * Posting to the profiler thread keeps profiler start-up off the binder and main threads;
   * startGpuProfiler returns at once if stats are unavailable or it is already running.
   */
  @Override
  public IBinder onBind(Intent intent) {
    Log.d(TAG, "Bound " + intent);
    sGpuProfilerHandler.post(OVRMonitorMetricsServiceBase::startGpuProfiler);
    mDebugMemoryBridge.start();
    // The binder itself comes from the concrete subclass.
    return getBinder();
  }

  protected abstract IBinder getBinder();

  /**
   * The profiler keeps running after unbind unless data would be ignored or profiler stats are
   * unavailable; the debug memory bridge and overlay are always stopped.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(TAG, "Unbound");
    if (shouldIgnoreData() ||
        !DeviceManager.getLocal().getSettings().areGpuProfilerStatsAvailable())
    {
      sGpuProfilerHandler.post(OVRMonitorMetricsServiceBase::stopGpuProfiler);
    }

    mDebugMemoryBridge.stop();
    OverlayRenderingManager.get().hideOverlay();
    return super.onUnbind(intent);
  }

  /**
   * Cleans up the user background BroadcastReceiver.
   */
  @Override
  public void onDestroy() {
    // Guards against onDestroy running without the receiver having been set in onCreate.
    if (mUserBackgroundReceiver != null) {
      unregisterReceiver(mUserBackgroundReceiver);
    }

    super.onDestroy();
  }

  public static boolean isVrShell(String appName) {
    return "com.lorletix.vrshell".equals(appName);
  }

  public static boolean isShellEnv(String appName) {
    return "com.lorletix.shellenv".equals(appName);
  }

  private static boolean isOvrMetricsTool(String appName) {
      return "com.lorletix.ovrmonitormetricsservice".equals(appName);
  }

  /**
   * Returns false for null, the "android" package, the system driver, the guardian and this
   * service's own package, and true for any other name. Rejecting null matters because
   * isMonitoredApp and isForegroundApp call equals on the name and would throw on null.
   */
  public static boolean isValidApp(String appName) {
    // Reject missing app name.
    if (appName == null) {
      return false;
    }

    if ("android".equals(appName)) {
      return false;
    }

    // Don't update stats from the system driver.
    if ("com.lorletix.systemdriver".equals(appName)) {
      return false;
    }

    // Don't update stats from the guardian.
    if ("com.lorletix.guardian".equals(appName)) {
      return false;
    }

    if (isOvrMetricsTool(appName)) {
        return false;
    }

    return true;
  }

  public static String getMonitoredApp() {
    return mMonitoredAppName;
  }

  /**
   * Example: a ShellEnv packet sets the foreground name to ShellEnv but the monitored name to
   * VrShell, so ShellEnv and VrShell events share one monitored entry while foreground tracking
   * still sees them as different apps.
   */
  private static void setForegroundApp(String appName) {
    mForegroundAppName = appName;

    // Collect stats against VrShell and convert all ShellEnv events
    // to VrShell so we have one single app entry.
    mMonitoredAppName = isShellEnv(appName) ? "com.lorletix.vrshell" : appName;
  }

  /**
   * appName must not be null; a null mMonitoredAppName simply yields false.
   */
  public static boolean isMonitoredApp(String appName) {
    return appName.equals(mMonitoredAppName);
  }

  public static boolean isForegroundApp(String appName) {
    return appName.equals(mForegroundAppName);
  }

  /**
   * True only when reporting is switched off and both recording and the overlay are disabled; any
   * one of them being on keeps data flowing.
   */
  private static boolean shouldIgnoreData() {
    // Ignore data if we're not displaying or recording it
    // and have no one that is monitoring the service.
    return !sDataServiceActive &&
        !DeviceManager.getLocal().getSettings().isRecordingMetricsEnabled() &&
        !DeviceManager.getLocal().getSettings().isOverlayEnabled();
  }

  /**
   * Also set by setServiceConfig through its dataServiceActive field.
   */
  public static void setDataServiceActive(boolean active) {
    sDataServiceActive = active;
  }

  public static boolean isDataServiceActive() {
    return sDataServiceActive;
  }

  public static int getAidlServiceVersion() {
    return INTERFACE_VERSION;
  }

  /**
   * Callable from any thread: only the checks run here, and the real work is posted to the main
   * thread. While data is ignored the overlay is hidden and nothing is stored; the return value is
   * then true only for VrShell or ShellEnv packets. Otherwise true means the packet was queued,
   * not that it parsed.
   */
  public static boolean updateMetrics(String appName, String appActivity, long time, String metricsJson) {
    if (shouldIgnoreData()) {
      OverlayRenderingManager.get().hideOverlay();

      // Packets from the shell are accepted silently.
      return isVrShell(appName) || isShellEnv(appName);
    }

    if (!isValidApp(appName)) {
      return false;
    }

    mHandler.post(new MetricsProcessingRunnable(appName, appActivity, time, metricsJson));
    return true;
  }

  public static boolean updateUtilization(
      String appName, long time, float cpuUtilization, float gpuUtilization) {
    return false;
  }

  /**
   * Unlike metrics packets, the debug string is stored at once on the caller's thread; a null
   * string is skipped but still returns true.
   */
  public static boolean appendCsvDebugString(String appName, String appActivity, long time, String debugString) {
    if (shouldIgnoreData()) {
      return false;
    }

    if (!isValidApp(appName)) {
      return false;
    }

    if (debugString != null) {
      DeviceManager.get().addEvent(appName, appActivity,
          new DebugEvent(time, debugString, false));
    }

    return true;
  }

  /**
   * Same checks as appendCsvDebugString; only the DebugEvent flag differs (true here, false
   * there).
   */
  public static boolean setOverlayDebugString(String appName, String appActivity, long time, String debugString) {
    if (shouldIgnoreData()) {
      return false;
    }

    if (!isValidApp(appName)) {
      return false;
    }

    if (debugString != null) {
      DeviceManager.get().addEvent(appName, appActivity,
          new DebugEvent(time, debugString, true));
    }

    return true;
  }

  /**
   * Single-entry cache for getLatestEventJson; the three fields are read and written together
   * under mGetLastEventMutex.
   */
  private static String mGetLastEventJson;
  private static long mGetLastEventTime;
  private static String mGetLastEventAppName;
  private static final Object mGetLastEventMutex = new Object();

  /**
   * Returns "{}" when the app has no event, the cached string when the event time and app name
   * match the last call, and null if writing throws. appName must not be null.
   */
  public static String getLatestEventJson(String appName) {
    DataEvent evt = DeviceManager.get().getLastEvent(appName);
    if (evt == null) {
      return "{}";
    }
    // The cache is keyed on event time plus app name. Repeated polls of an unchanged event reuse
    // the JSON string instead of rebuilding all 141 fields.
    synchronized (mGetLastEventMutex) {
      // A cache hit needs both keys: the same event time polled for a different app rebuilds the
      // string.
      if (evt.getTime().getTime() == mGetLastEventTime &&
          appName.equals(mGetLastEventAppName)) {
        return mGetLastEventJson;
      }
    }

    try {
      // The JSON is built outside the lock, so two threads missing the cache at once may both
      // build it; the later store wins.
      StringWriter writer = new StringWriter();
      JsonWriter json = new JsonWriter(writer);
      json.beginObject();
      json.name("time").value(evt.getTime().getTime());
      // Only the 141 built-in stats are written. App-defined metrics stored after them are
      // left out.
      for (int i = 0; i < ovrMetric.METRIC_MAX_AGGREGATED; i++) {
        json.name(ovrMetric.METRIC_NAME[i]).value(evt.getStat(i));
      }
      json.endObject();
      json.close();

      String latest = writer.getBuffer().toString();
      synchronized (mGetLastEventMutex) {
          // Time, name and string are stored together under the lock so a reader never sees a key
          // paired with another event's JSON.
          mGetLastEventTime = evt.getTime().getTime();
          mGetLastEventAppName = appName;
          mGetLastEventJson = latest;
      }

      return latest;
    } catch (IOException e) {
      Log.e(TAG, "Unexpected IOException thrown writing event json", e);
    }

    // Null here differs from the "{}" returned when no event exists.
    return null;
  }

  /**
   * No validity or ignore-data checks here; definitions are passed through and true is always
   * returned.
   */
  public static boolean defineAppMetrics(String appName, String metricsDefJson) {
    AppMetricsManager.defineMetrics(appName, metricsDefJson);
    return true;
  }

  /**
   * Same filtering as updateMetrics, except that ignored data returns false for every app and the
   * overlay is left alone.
   */
  public static boolean updateAppMetrics(String appName, String appActivity,
      long time, String metricsJson) {
    if (shouldIgnoreData()) {
      return false;
    }

    if (!isValidApp(appName)) {
      return false;
    }

    // The runnable only updates MultiAppManager and AppMetricsManager for this packet, so app
    // metrics never change the foreground app or the screenshot timers.
    mHandler.post(new MetricsProcessingRunnable(
                      appName, appActivity, time, metricsJson, true /* isAppMetrics */));
    return true;
  }

  /**
   * The caller will notify us whenever a new client connects.
   */
  public static void onAppConnected(String appName, String shortActivityName) {
    Log.d(TAG, "onAppConnected " + appName + "/" + shortActivityName);
    // A new connection from an app finishes any recording DeviceManager holds for that app and
    // activity.
    DeviceManager.get().finishRecording(appName, shortActivityName);
  }

  /**
   * Returns a new event, or null when the string is null, empty or not a flat object of integer
   * values; the reader is closed on every path.
   */
  private static DataEvent parseDataEventJson(long time, String appName, String metricsJson) {
    if (metricsJson == null || metricsJson.length() == 0) {
      return null;
    }

    JsonReader json = new JsonReader(new StringReader(metricsJson));
    try {
      // The event holds 141 built-in slots followed by this app's defined metrics.
      DataEvent evt = new DataEvent(time, AppMetricsManager.getMetricsCount(appName) + ovrMetric.METRIC_MAX_AGGREGATED);
      json.beginObject();
      while (json.hasNext()) {
        // Names that ovrMetric does not know (METRIC_NONE) are still consumed and then dropped,
        // so extra integer fields do not break parsing. A value that is not an integer drops the
        // packet.
        int metricId = ovrMetric.metricWithName(json.nextName());
        // The value is read before the id is checked, so every pair is consumed even when its name
        // is unknown.
        int metricValue = json.nextInt();
        if (metricId != ovrMetric.METRIC_NONE) {
          // An app-defined metric id from ovrMetric must fall within the size given to the event
          // above.
          evt.setStat(metricId, metricValue);
        }
      }
      json.endObject();
      return evt;
    } catch (IOException | NumberFormatException | IllegalStateException e) {
      Log.e("updateMetrics", "Failed to parse metrics Json: " + metricsJson, e);
    } finally {
      try {
        json.close();
      } catch (IOException e) {
        // Ignore
      }
    }
    // Reached only after a parse failure has been logged.
    return null;
  }

  /**
   * Posted to the profiler thread by onBind and by foreground changes; the early return keeps
   * repeated posts from re-enabling stats or restarting a running profiler.
   */
  public static void startGpuProfiler() {
    if (!DeviceManager.getLocal().getSettings().areGpuProfilerStatsAvailable() ||
        OVRGpuProfiler.isRunning()) {
      return;
    }

    // Enable the profiler stats read in updateGpuProfilerMetrics.
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Vertices_Shaded_per_Second, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Fragments_Shaded_per_Second, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Vertex_Instructions_per_Second, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Fragment_Instructions_per_Second, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Textures_per_Fragment, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Percentage_Time_Shading_Fragments, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Percentage_Time_Shading_Vertices, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Percentage_Time_Compute, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Percentage_Vertex_Fetch_Stall, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Percentage_Texture_Fetch_Stall, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Percentage_Texture_L1_Miss, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Percentage_Texture_L2_Miss, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Percentage_Nearest_Filtered, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Percentage_Linear_Filtered, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Percentage_Anisotropic_Filtered, true);
    OVRGpuProfiler.setStatEnabled(OVRGpuProfiler.Avg_Preemption_Delay, true);
    // Stats must be enabled before start is called.
    OVRGpuProfiler.start();
  }

  /**
   * Posted by onUnbind on the same thread as startGpuProfiler, so stop and start run in post
   * order.
   */
  public static void stopGpuProfiler() {
    OVRGpuProfiler.stop();
  }

  /**
   * Runs on the main thread for the monitored app only, and does nothing until the profiler thread
   * has started the profiler. The rates read below are per second, and the derived per-frame
   * values divide by the event's frame rate.
   */
  private static void updateGpuProfilerMetrics(DataEvent evt) {
    if (!OVRGpuProfiler.isRunning()) {
      return;
    }

    OVRGpuProfiler.update();
    double verticesShadedPerSecond = OVRGpuProfiler.getStat(OVRGpuProfiler.Vertices_Shaded_per_Second);
    double fragmentsShadedPerSecond = OVRGpuProfiler.getStat(OVRGpuProfiler.Fragments_Shaded_per_Second);
    double fragmentInstructionsPerSecond = OVRGpuProfiler.getStat(OVRGpuProfiler.Fragment_Instructions_per_Second);
    double vertexInstructionsPerSecond = OVRGpuProfiler.getStat(OVRGpuProfiler.Vertex_Instructions_per_Second);
    double texturesPerFragment = OVRGpuProfiler.getStat(OVRGpuProfiler.Textures_per_Fragment);
    double percentageTimeShadingFragments = OVRGpuProfiler.getStat(OVRGpuProfiler.Percentage_Time_Shading_Fragments);
    double percentageTimeShadingVertices = OVRGpuProfiler.getStat(OVRGpuProfiler.Percentage_Time_Shading_Vertices);
    double percentageTimeCompute = OVRGpuProfiler.getStat(OVRGpuProfiler.Percentage_Time_Compute);
    double percentageVertexFetchStall = OVRGpuProfiler.getStat(OVRGpuProfiler.Percentage_Vertex_Fetch_Stall);
    double percentageTextureFetchStall = OVRGpuProfiler.getStat(OVRGpuProfiler.Percentage_Texture_Fetch_Stall);
    double percentageTextureL1Miss = OVRGpuProfiler.getStat(OVRGpuProfiler.Percentage_Texture_L1_Miss);
    double percentageTextureL2Miss = OVRGpuProfiler.getStat(OVRGpuProfiler.Percentage_Texture_L2_Miss);
    double percentageNearestFiltered = OVRGpuProfiler.getStat(OVRGpuProfiler.Percentage_Nearest_Filtered);
    double percentageLinearFiltered = OVRGpuProfiler.getStat(OVRGpuProfiler.Percentage_Linear_Filtered);
    double percentageAnisotropicFiltered = OVRGpuProfiler.getStat(OVRGpuProfiler.Percentage_Anisotropic_Filtered);
    int fps = evt.getStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE);
    // A frame rate of zero or less skips the per-frame and per-pixel stats, which would divide by
    // zero.
    if (fps > 0)
    {
      double overlayVertCostMultiplier = 2.75;
      double overlayFillCostMultiplier = 0.85;
      double twInstructionPerFragment = 51;
      double twInstructionPerVertex = 94;
      if (DeviceManager.getLocal().getSettings().isOverlayEnabled()) {
        Point dims = DeviceManager.getLocal().getSettings().getPerfDebugOverlay().GetTextureDimensions();
        // Example: a 1024x512 overlay texture adds 1.0 * 0.5, raising the fill multiplier from
        // 0.85 to 1.35.
        overlayFillCostMultiplier += (dims.x / 1024.0) * (dims.y / 1024.0);
        overlayVertCostMultiplier = 4.6;
      }
      int twCount = evt.getStat(ovrMetric.METRIC_DISPLAY_REFRESH_RATE);
      // Integer division: with a hypothetical 1920-pixel width, 1920 / 64 + 1 = 31 bins, doubled
      // to 62; a 1920-pixel height gives 1920 / 32 + 1 = 61.
      long timewarpBinsX = (DeviceProperties.DEVICE_SCREEN_WIDTH / 64 + 1) * 2;
      long timewarpBinsY = (DeviceProperties.DEVICE_SCREEN_HEIGHT / 32 + 1);
      // Minimum verts used by timewarp
      long twVertCountForTimewarp = twCount * timewarpBinsX * timewarpBinsY;
      // Continuing that example at a 72 Hz refresh rate: 72 * 62 * 61 = 272,304 vertices, times
      // 2.75 without the overlay gives about 748,836.
      double twVertsMinimum = twVertCountForTimewarp * overlayVertCostMultiplier;
      double vertsPerPass = 1/* rendering */ + 2/* binning */;
      // Stored in thousands of vertices: 100,000,000 vertices per second at 72 fps gives
      // (100,000,000 - 748,836) / (72 * 3) / 1000 + 0.5 = 459.996, truncated to 459.
      evt.setStatClamped(
          ovrMetric.METRIC_AVERAGE_VERTICES_PER_FRAME,
          (int)((verticesShadedPerSecond - twVertsMinimum) / (fps * vertsPerPass) / 1000.0f + 0.5f));
      // 2L makes the product long, so large eye buffer sizes do not overflow int before widening.
      long framebufferPixelCount = evt.getStat(ovrMetric.METRIC_EYE_BUFFER_WIDTH) *
          2L * evt.getStat(ovrMetric.METRIC_EYE_BUFFER_HEIGHT);
      // Zero eye buffer width or height skips the fill and per-pixel instruction stats.
      if (framebufferPixelCount > 0) {
        long framebufferScreenPixelCount = DeviceProperties.DEVICE_SCREEN_WIDTH *
            DeviceProperties.DEVICE_SCREEN_HEIGHT;
        double twFillMinimum = twCount * framebufferScreenPixelCount * overlayFillCostMultiplier;
        // The fragments left after the fixed per-refresh screen-fill cost are divided by the
        // fragments the app's two eye buffers would need per second and scaled to a percentage.
        evt.setStatClamped(ovrMetric.METRIC_AVERAGE_FILL_PERCENTAGE,
                           (int)(100 * ((fragmentsShadedPerSecond - twFillMinimum) /
                                        (fps * framebufferPixelCount))));
        // These two are stored unclamped, unlike the vertex and fill stats above.
        evt.setStat(ovrMetric.METRIC_AVERAGE_FRAGMENT_INSTRUCTIONS_PER_PIXEL,
                    (int)((fragmentInstructionsPerSecond - twFillMinimum * twInstructionPerFragment)
                          / (fps * framebufferPixelCount)));
        evt.setStat(ovrMetric.METRIC_AVERAGE_VERTEX_INSTRUCTIONS_PER_PIXEL,
                    (int)((vertexInstructionsPerSecond - twVertsMinimum * twInstructionPerVertex) /
                          (fps * framebufferPixelCount)));
      }
    }

    // The guards keep a profiler reporting no shaded work from dividing by zero; the results are
    // truncated, not rounded.
    if (fragmentsShadedPerSecond > 0) {
      evt.setStat(ovrMetric.METRIC_AVERAGE_INSTRUCTIONS_PER_FRAGMENT,
                  (int)(fragmentInstructionsPerSecond / fragmentsShadedPerSecond));
    }
    if (verticesShadedPerSecond > 0) {
      evt.setStat(ovrMetric.METRIC_AVERAGE_INSTRUCTIONS_PER_VERTEX,
                  (int)(vertexInstructionsPerSecond / verticesShadedPerSecond));
    }
    // The remaining profiler values are rounded to the nearest integer by adding 0.5 before the
    // int cast.
    evt.setStat(ovrMetric.METRIC_AVERAGE_TEXTURES_PER_FRAGMENT, (int)(texturesPerFragment + .5));
    evt.setStat(ovrMetric.METRIC_PERCENTAGE_TIME_SHADING_FRAGMENTS, (int)(percentageTimeShadingFragments + .5));
    evt.setStat(ovrMetric.METRIC_PERCENTAGE_TIME_SHADING_VERTICES, (int)(percentageTimeShadingVertices + .5));
    evt.setStat(ovrMetric.METRIC_PERCENTAGE_TIME_COMPUTE, (int)(percentageTimeCompute + .5));
    evt.setStat(ovrMetric.METRIC_PERCENTAGE_VERTEX_FETCH_STALL, (int)(percentageVertexFetchStall + .5));
    evt.setStat(ovrMetric.METRIC_PERCENTAGE_TEXTURE_FETCH_STALL, (int)(percentageTextureFetchStall + .5));
    evt.setStat(ovrMetric.METRIC_PERCENTAGE_TEXTURE_L1_MISS, (int)(percentageTextureL1Miss + .5));
    evt.setStat(ovrMetric.METRIC_PERCENTAGE_TEXTURE_L2_MISS, (int)(percentageTextureL2Miss + .5));
    evt.setStat(ovrMetric.METRIC_PERCENTAGE_TEXTURE_NEAREST_FILTERED, (int)(percentageNearestFiltered + .5));
    evt.setStat(ovrMetric.METRIC_PERCENTAGE_TEXTURE_LINEAR_FILTERED, (int)(percentageLinearFiltered + .5));
    evt.setStat(ovrMetric.METRIC_PERCENTAGE_TEXTURE_ANISOTROPIC_FILTERED, (int)(percentageAnisotropicFiltered + .5));
  }

  /**
   * Called only for monitored apps other than VrShell. Example: an app event at 5000 ms and a
   * VrShell event at 4200 ms are 800 ms apart, so VrShell's frame rate and GPU time are copied; at
   * 1200 ms apart only the guardian time is kept. A newer VrShell event gives a negative gap and
   * is also copied.
   */
  private static void updateVrShellMetrics(DataEvent evt) {
    // Copy key metrics from VrShell when its last event is recent enough.
    DataEvent vrShellEvt = DeviceManager.get().getLastEvent("com.lorletix.vrshell");
    if (vrShellEvt != null &&
        evt.getTime().getTime() - vrShellEvt.getTime().getTime() <= 1000) {
      evt.setStat(ovrMetric.METRIC_VRSHELL_AVERAGE_FRAME_RATE, vrShellEvt.getStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE));
      evt.setStat(ovrMetric.METRIC_VRSHELL_GPU_TIME_MICROSECONDS,
                  vrShellEvt.getStat(ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS));
      evt.setStat(ovrMetric.METRIC_VRSHELL_AND_GUARDIAN_GPU_TIME_MICROSECONDS,
                  evt.getStat(ovrMetric.METRIC_VRSHELL_GPU_TIME_MICROSECONDS) +
                  evt.getStat(ovrMetric.METRIC_GUARDIAN_GPU_TIME_MICROSECONDS));
    } else {
      evt.setStat(ovrMetric.METRIC_VRSHELL_AND_GUARDIAN_GPU_TIME_MICROSECONDS,
                  evt.getStat(ovrMetric.METRIC_GUARDIAN_GPU_TIME_MICROSECONDS));
    }
  }

  /**
   * Example with a limit of 5 stale frames and 3 seconds: packets with 5 or more stale frames from
   * 10,000 ms onward take a screenshot at the first packet at or after 13,000 ms. Any packet below
   * 5 restarts the wait, and so does each screenshot.
   */
  private static void updateScreenshotCountdown(DataEvent evt, long nowMs) {
    if (evt.getStat(ovrMetric.METRIC_STALE_FRAME_COUNT) <
        DeviceManager.get().getSettings().getDroppedFrameCountLimit()) {
      // This reset happens even when dropped-frame screenshots are disabled, so enabling them
      // later does not fire at once on an old streak.
      mForegroundAppLastUpdateAboveScreenshotThreshold = nowMs;
    } else if (DeviceManager.get().getSettings().isDroppedFrameScreenshotEnabled() &&
               (nowMs - mForegroundAppLastUpdateAboveScreenshotThreshold) >=
               DeviceManager.get().getSettings().getDroppedFrameTimeLimit() * 1000) {
      // Use the reported eye buffer dimensions, but at least 1024x1024.
      int width =
          PerfDebugOverlay.max(evt.getStat(ovrMetric.METRIC_EYE_BUFFER_WIDTH), 1024);
      int height =
          PerfDebugOverlay.max(evt.getStat(ovrMetric.METRIC_EYE_BUFFER_HEIGHT), 1024);

      // The overlay argument is null when overlay capture is allowed and the overlay is enabled,
      // and the overlay object otherwise.
      ScreenshotUtility.takeScreenshot(mForegroundAppName,
                                       width,
                                       height,
                                       DeviceManager.get().getSettings().isOverlayCaptureAllowed() &&
                                       DeviceManager.get().getSettings().isOverlayEnabled() ?
                                       null :
                                       DeviceManager.get().getSettings().getPerfDebugOverlay());
      mForegroundAppLastUpdateAboveScreenshotThreshold = nowMs;
    }
  }

  /**
   * Get a unified snapshot of all metrics with CLOCK_BOOTTIME timestamps.
   *
   * Returns JSON with:
   * - timestamp: CLOCK_BOOTTIME in seconds
   * - _clockDomain: always "BOOTTIME"
   * - metric values: all current metric values from the latest event
   *
   * @return JSON string with current snapshot, or empty JSON object on error
   */
  public static String getUnifiedSnapshot(String appName) {
    // Built fresh on each call, with no cache.
    DataEvent evt = DeviceManager.get().getLastEvent(appName);
    if (evt == null) {
      return "{}";
    }
    try {
      StringWriter writer = new StringWriter();
      JsonWriter json = new JsonWriter(writer);
      json.beginObject();

      // CLOCK_BOOTTIME timestamp: monotonic time including system sleep.
      long bootTimeNs = SystemClock.elapsedRealtimeNanos();
      // Nanoseconds divided by 1e9 give fractional seconds: 12,345,678,900 ns is written as
      // 12.3456789.
      json.name("timestamp").value(bootTimeNs / 1e9);  // Convert to seconds
      json.name("_clockDomain").value("BOOTTIME");

      // Add metadata about the snapshot
      json.name("_timestamp").value(evt.getTime().getTime());  // event time in ms
      json.name("_monitoredApp").value(mMonitoredAppName != null ? mMonitoredAppName : "");
      json.name("_gpuProfilerEnabled").value(OVRGpuProfiler.isRunning());
      json.name("_dataServiceActive").value(sDataServiceActive);

      // Add service version
      if (sAppContext != null) {
        try {
          int versionCode = sAppContext.getPackageManager()
              .getPackageInfo(sAppContext.getPackageName(), 0).versionCode;
          json.name("_serviceVersion").value(versionCode);
        } catch (Exception e) {
          json.name("_serviceVersion").value(0);
        }
      }

      // Add all metric values
      for (int i = 0; i < ovrMetric.METRIC_MAX_AGGREGATED; i++) {
        json.name(ovrMetric.METRIC_NAME[i]).value(evt.getStat(i));
      }

      json.endObject();
      json.close();
      return writer.getBuffer().toString();
    } catch (IOException e) {
      Log.e(TAG, "Unexpected IOException in getUnifiedSnapshot", e);
    }
    return "{}";
  }

  /**
   * Get the current service configuration as JSON.
   *
   * @return JSON string with service configuration
   */
  public static String getServiceConfig() {
    // Before onCreate has run there is no context, so "{}" is returned instead of the settings.
    if (sAppContext == null) {
      return "{}";
    }
    return DeviceManager.get().getSettings().asJSONString(sAppContext);
  }

  /**
   * Set service configuration from JSON.
   * Accepts partial configuration - only fields present in JSON are updated.
   *
   * Supported fields:
   * - overlayEnabled: boolean
   * - statsEnabled: boolean
   * - graphEnabled: boolean
   * - recordingMetricsEnabled: boolean
   * - overlayHeadLocked: boolean
   * - overlayScale: float
   * - overlayDistance: float
   * - overlayPitch: float
   * - overlayYaw: float
   * - overlayCaptureAllowed: boolean
   * - droppedFrameScreenshotEnabled: boolean
   * - droppedFrameCountLimit: int
   * - droppedFrameTimeLimit: int
   * - lowFpsScreenshotEnabled: boolean
   * - lowFpsScreenshotThreshold: int (FPS)
   * - lowFpsScreenshotCooldown: int (seconds)
   * - dataServiceActive: boolean
   *
   * @param configJson JSON string with configuration to set
   * @return true if configuration was applied successfully
   */
  public static boolean setServiceConfig(String configJson) {
    if (configJson == null || configJson.isEmpty()) {
      return false;
    }

    try {
      // Every field is read before any setting is applied, so a wrong-typed value (such as a
      // non-numeric overlayScale) throws, is caught, and nothing in the config is applied. Values
      // are passed on with no range checks here.
      JSONObject json = new JSONObject(configJson);

      // Parse all fields (null means not present in JSON)
      Boolean overlayEnabled = json.has("overlayEnabled") ? json.getBoolean("overlayEnabled") : null;
      Boolean statsEnabled = json.has("statsEnabled") ? json.getBoolean("statsEnabled") : null;
      Boolean graphEnabled = json.has("graphEnabled") ? json.getBoolean("graphEnabled") : null;
      Boolean recordingMetricsEnabled = json.has("recordingMetricsEnabled") ? json.getBoolean("recordingMetricsEnabled") : null;
      Boolean overlayHeadLocked = json.has("overlayHeadLocked") ? json.getBoolean("overlayHeadLocked") : null;
      Float overlayScale = json.has("overlayScale") ? (float) json.getDouble("overlayScale") : null;
      Float overlayDistance = json.has("overlayDistance") ? (float) json.getDouble("overlayDistance") : null;
      Float overlayPitch = json.has("overlayPitch") ? (float) json.getDouble("overlayPitch") : null;
      Float overlayYaw = json.has("overlayYaw") ? (float) json.getDouble("overlayYaw") : null;
      Boolean overlayCaptureAllowed = json.has("overlayCaptureAllowed") ? json.getBoolean("overlayCaptureAllowed") : null;
      Boolean droppedFrameScreenshotEnabled = json.has("droppedFrameScreenshotEnabled") ? json.getBoolean("droppedFrameScreenshotEnabled") : null;
      Integer droppedFrameCountLimit = json.has("droppedFrameCountLimit") ? json.getInt("droppedFrameCountLimit") : null;
      Integer droppedFrameTimeLimit = json.has("droppedFrameTimeLimit") ? json.getInt("droppedFrameTimeLimit") : null;
      Boolean lowFpsScreenshotEnabled = json.has("lowFpsScreenshotEnabled") ? json.getBoolean("lowFpsScreenshotEnabled") : null;
      Integer lowFpsScreenshotThreshold = json.has("lowFpsScreenshotThreshold") ? json.getInt("lowFpsScreenshotThreshold") : null;
      Integer lowFpsScreenshotCooldown = json.has("lowFpsScreenshotCooldown") ? json.getInt("lowFpsScreenshotCooldown") : null;
      Boolean dataServiceActive = json.has("dataServiceActive") ? json.getBoolean("dataServiceActive") : null;

      // Apply settings (only non-null values)
      if (overlayEnabled != null) {
        DeviceManager.get().getSettings().enableOverlay(overlayEnabled);
      }
      if (statsEnabled != null) {
        DeviceManager.get().getSettings().enableStats(statsEnabled);
      }
      if (graphEnabled != null) {
        DeviceManager.get().getSettings().enableGraphs(graphEnabled);
      }
      if (recordingMetricsEnabled != null) {
        DeviceManager.get().getSettings().enableRecordingMetrics(recordingMetricsEnabled);
      }
      if (overlayHeadLocked != null) {
        DeviceManager.get().getSettings().setOverlayHeadLocked(overlayHeadLocked);
      }
      if (overlayScale != null) {
        DeviceManager.get().getSettings().setOverlayScale(overlayScale);
      }
      if (overlayDistance != null) {
        DeviceManager.get().getSettings().setOverlayDistance(overlayDistance);
      }
      if (overlayPitch != null) {
        DeviceManager.get().getSettings().setOverlayPitch(overlayPitch);
      }
      if (overlayYaw != null) {
        DeviceManager.get().getSettings().setOverlayYaw(overlayYaw);
      }
      if (overlayCaptureAllowed != null) {
        DeviceManager.get().getSettings().allowOverlayCapture(overlayCaptureAllowed);
      }
      if (droppedFrameScreenshotEnabled != null) {
        DeviceManager.get().getSettings().enableDroppedFrameScreenshot(droppedFrameScreenshotEnabled);
      }
      if (droppedFrameCountLimit != null) {
        DeviceManager.get().getSettings().setDroppedFrameCountLimit(droppedFrameCountLimit);
      }
      if (droppedFrameTimeLimit != null) {
        DeviceManager.get().getSettings().setDroppedFrameTimeLimit(droppedFrameTimeLimit);
      }
      if (lowFpsScreenshotEnabled != null) {
        DeviceManager.get().getSettings().enableLowFpsScreenshot(lowFpsScreenshotEnabled);
      }
      if (lowFpsScreenshotThreshold != null) {
        DeviceManager.get().getSettings().setLowFpsScreenshotThreshold(lowFpsScreenshotThreshold);
      }
      if (lowFpsScreenshotCooldown != null) {
        DeviceManager.get().getSettings().setLowFpsScreenshotCooldown(lowFpsScreenshotCooldown);
      }
      if (dataServiceActive != null) {
        // Turning this off only stops data once recording and the overlay are also off, as
        // shouldIgnoreData requires.
        sDataServiceActive = dataServiceActive;
      }

      return true;
    } catch (JSONException e) {
      Log.e(TAG, "Failed to parse service config JSON", e);
      return false;
    }
  }

  /**
   * Check if FPS has dropped below threshold and trigger screenshot if enabled.
   * Uses cooldown to prevent excessive screenshots.
   *
   * @param evt The current data event with FPS information
   * @param nowMs Current time in milliseconds
   */
  private static void updateLowFpsScreenshot(DataEvent evt, long nowMs) {
    // Runs separately from the dropped-frame check, so both can take a screenshot for the same
    // packet.
    if (!DeviceManager.get().getSettings().isLowFpsScreenshotEnabled()) {
      return;
    }

    int fps = evt.getStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE);
    int threshold = DeviceManager.get().getSettings().getLowFpsScreenshotThreshold();

    // Check if FPS is positive and below threshold
    if (fps <= 0 || fps >= threshold) {
      return;
    }

    // Check cooldown (seconds to ms)
    int cooldownMs = DeviceManager.get().getSettings().getLowFpsScreenshotCooldown() * 1000;
    // The last time starts at 0, so the first low-fps packet fires unless nowMs is still below the
    // cooldown. Example with a 10-second cooldown: after a shot at 20,000 ms, a packet at 28,000
    // ms is skipped and one at 30,000 ms fires.
    if ((nowMs - mLastLowFpsScreenshotTime) < cooldownMs) {
      return;
    }

    // Trigger screenshot
    // Pull in the framebuffer eye buffer dimensions
    int width = PerfDebugOverlay.max(evt.getStat(ovrMetric.METRIC_EYE_BUFFER_WIDTH), 1024);
    int height = PerfDebugOverlay.max(evt.getStat(ovrMetric.METRIC_EYE_BUFFER_HEIGHT), 1024);

    Log.d(TAG, "Low FPS screenshot triggered: FPS=" + fps + " threshold=" + threshold);
    ScreenshotUtility.takeScreenshot(mForegroundAppName,
        width,
        height,
        DeviceManager.get().getSettings().isOverlayCaptureAllowed() &&
        DeviceManager.get().getSettings().isOverlayEnabled() ?
        null :
        DeviceManager.get().getSettings().getPerfDebugOverlay());

    // Only a screenshot that was taken starts the cooldown; returns before this line leave it
    // unchanged.
    mLastLowFpsScreenshotTime = nowMs;
  }
}
