/*
 * Turns broadcast intents into settings changes: the action picks what to change (graphs, stats,
 * overlay placement, CSV recording, screenshot triggers, overlay capture, data service), and an
 * optional metric id is taken from the intent. Changes go through DeviceManager's settings, and
 * most actions also log telemetry events. The last segment of every action is logged as a
 * telemetry event before the switch runs. LOG_STATE instead serializes all settings to JSON on a
 * lazily created background thread and logs them in chunks. After every action except LOG_STATE,
 * including actions no case matches, the single static listener is notified.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.log.Log;
import com.lorletix.ovrmonitormetricsservice.telemetry.TelemetryHelper;

public class SettingsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = SettingsBroadcastReceiver.class.getSimpleName();

    // Extra keys for use in broadcast intents
    private static final String STAT_EXTRA          = "stat";
    private static final String SCALE_EXTRA         = "scale";
    private static final String DISTANCE_EXTRA      = "distance";
    private static final String PITCH_EXTRA         = "pitch";
    private static final String YAW_EXTRA           = "yaw";
    /**
     * Boolean; read only by ENABLE_OVERLAY, and only when present.
     */
    private static final String HEADLOCKED_EXTRA    = "headlocked";
    /**
     * Count and time are int extras, read only by ENABLE_DROPPED_FRAME_SCREENSHOT.
     */
    private static final String COUNT_EXTRA         = "count";
    private static final String TIME_EXTRA          = "time";
    /**
     * Threshold and cooldown are int extras, read only by ENABLE_LOW_FPS_SCREENSHOT.
     */
    private static final String THRESHOLD_EXTRA     = "threshold";
    private static final String COOLDOWN_EXTRA      = "cooldown";
    /**
     * Long extra used by LOG_STATE as the log tag suffix; Clock.now() is used when it is absent.
     */
    private static final String TAG_EXTRA           = "tag";

    // Simple callback interface
    public interface SettingsChangedListener {
        /**
         * Invoked synchronously at the end of onReceive, after the action has been applied.
         */
        void onSettingsChanged();
    }
    // Whomever needs to know if a broadcast setting occurred must register
    private static SettingsChangedListener sListener = null;
    public static void setSettingsChangedListener(SettingsChangedListener listener) {
        sListener = listener;
    }

    /**
     * Resolves the stat in this order: the "stat" string extra (or the data string when that extra
     * is absent), a metric name lookup, a decimal parse, and finally an int "stat" extra. Returns
     * METRIC_NONE unless one of these yields a metric id. For example, "stat"="12" that matches no
     * metric name parses to 12.
     */
    private int getStatFromIntent(Intent intent) {

        // The data string is the fallback, used only when no stat extra exists.
        String statString = intent.getDataString();
        if (intent.hasExtra(STAT_EXTRA)) {
            // When the extra exists it replaces the data string even if it is not a string, so an
            // int extra leaves statString null here and is read further down.
            try { statString = intent.getStringExtra(STAT_EXTRA); } catch(ClassCastException e) { statString = null; }
        }
        if (statString != null && statString.length() > 0) Log.d(TAG, "Intent includes stat " + statString);
        // The name lookup runs first, so a string that matches a metric name wins over reading it
        // as a number.
        int stat = ovrMetric.metricWithName(statString);
        if (stat == ovrMetric.METRIC_NONE && statString != null) {
            // A non-numeric string resets to METRIC_NONE, which lets the int-extra read below
            // still run.
            try { stat = Integer.parseInt(statString); } catch(NumberFormatException e) { stat = ovrMetric.METRIC_NONE; }
        }
        if (stat == ovrMetric.METRIC_NONE && intent.hasExtra(STAT_EXTRA)) {
            // Last resort for an int extra, e.g. "stat"=5 as an int yields 5 once both string
            // paths have failed.
            try { stat = intent.getIntExtra(STAT_EXTRA, ovrMetric.METRIC_NONE); } catch(ClassCastException e) { stat = ovrMetric.METRIC_NONE; }
        }
        // Only indices within the metric tables are valid
        if (stat >= ovrMetric.METRIC_MAX_AGGREGATED || stat < 0) stat = ovrMetric.METRIC_NONE;
        // From here on, stat is either METRIC_NONE or a valid index into the METRIC_* arrays,
        // which is what lets the callers index METRIC_DISPLAY_NAME directly.
        if (stat != ovrMetric.METRIC_NONE)
            Log.d(TAG, "Valid stat included on intent: " + ovrMetric.METRIC_NAME[stat]);
        return stat;
    }

    /**
     * Callers check hasExtra first and pass the current setting as the default, so an unreadable
     * value leaves that setting unchanged.
     */
    private float getFloatExtra(Intent intent, String name, float defaultValue) {
        // Accept the extra as an int or a float; an int value is returned as is
        try {
            int intValue = intent.getIntExtra(name, Integer.MIN_VALUE);
            // Integer.MIN_VALUE is the "no int" sentinel, so an int extra equal to it falls
            // through to the float read. For example, scale=2 as an int gives 2.0f, while
            // scale=1.5f fails the int read and returns 1.5f below.
            if (intValue != Integer.MIN_VALUE) return intValue;
        } catch(ClassCastException ignored) {}
        // A value of any other type, such as a string, returns defaultValue.
        return intent.getFloatExtra(name, defaultValue);
    }

    // Dumping state is done on a dedicated Handler / thread.
    private static volatile Handler sHandler = null;
    @SuppressLint({ "BadMethodUse-android.os.HandlerThread._Constructor",
                    "BadMethodUse-java.lang.Thread.start" })
    private static Handler getHandler() {
        // Double-checked locking: once the handler exists no lock is taken, and the second check
        // inside the lock means only one HandlerThread is ever started.
        if (sHandler == null) {
            synchronized (SettingsBroadcastReceiver.class) {
                if (sHandler == null) {
                    // The thread is not stopped anywhere in this class, so every LOG_STATE job
                    // queues on it and runs in posting order.
                    HandlerThread thread = new HandlerThread("LogStateDump");
                    // getLooper blocks until the thread's looper is prepared
                    thread.start();
                    sHandler = new Handler(thread.getLooper());
                }
            }
        }
        return sHandler;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // The stat is resolved for every action, even those that ignore it.
        final int stat = getStatFromIntent(intent);

        Log.d(TAG, "Received intent " + intent);

        // Log the broadcast receiver action, but only the suffix for a more compact log
        // e.g. com.lorletix.ovrmonitormetricsservice.ENABLE_GRAPH -> ENABLE_GRAPH
        String actionNoPrefix = action;
        // The suffix is used only if a dot exists and is not the last character, e.g.
        // "X.ENABLE_STATS" gives "ENABLE_STATS", while "FOO." or "FOO" is logged whole.
        int lastDot = action.lastIndexOf('.');
        if (lastDot != -1 && lastDot < action.length() - 1)
            actionNoPrefix = action.substring(lastDot + 1);
        TelemetryHelper.getInstance().logEvent("broadcast_receiver_triggered", actionNoPrefix);

        // An action no case matches changes nothing, but it still reaches the listener
        // notification below.
        switch (action) {
            // GRAPH Actions

            case "com.lorletix.ovrmonitormetricsservice.ENABLE_GRAPH":
            case "com.lorletix.ovrmonitormetricsservice.ENABLE_GRAPHS":
                // The global graph switch is turned on unconditionally; a valid stat additionally
                // enables that one metric's graph.
                DeviceManager.get().getSettings().enableGraphs(true);
                if (stat != ovrMetric.METRIC_NONE) {
                    DeviceManager.get().getSettings().enableGraph(stat, true);
                    // The display name is a resource id that is resolved with this context only
                    // for the telemetry event.
                    String displayName = context.getResources().getString(ovrMetric.METRIC_DISPLAY_NAME[stat]);
                    TelemetryHelper.getInstance().logEvent("broadcast_graph_metric_show", displayName);
                }
                break;
            case "com.lorletix.ovrmonitormetricsservice.DISABLE_GRAPH":
            case "com.lorletix.ovrmonitormetricsservice.DISABLE_GRAPHS":
                // With a valid stat, only that metric's graph is hidden and the global switch
                // stays on; without one, all graphs are switched off.
                if (stat != ovrMetric.METRIC_NONE) {
                    DeviceManager.get().getSettings().enableGraph(stat, false);
                    String displayName = context.getResources().getString(ovrMetric.METRIC_DISPLAY_NAME[stat]);
                    TelemetryHelper.getInstance().logEvent("broadcast_graph_metric_hide", displayName);
                } else {
                    DeviceManager.get().getSettings().enableGraphs(false);
                }
                break;

            // STAT Actions

            case "com.lorletix.ovrmonitormetricsservice.ENABLE_STAT":
                // Without a valid stat, ENABLE_STAT changes nothing, though the listener is still
                // notified.
                if (stat != ovrMetric.METRIC_NONE) {
                    DeviceManager.get().getSettings().enableStat(stat, true);
                    String displayName = context.getResources().getString(ovrMetric.METRIC_DISPLAY_NAME[stat]);
                    TelemetryHelper.getInstance().logEvent("broadcast_stat_metric_show", displayName);
                }
                break;
            case "com.lorletix.ovrmonitormetricsservice.DISABLE_STAT":
                if (stat != ovrMetric.METRIC_NONE) {
                    DeviceManager.get().getSettings().enableStat(stat, false);
                    String displayName = context.getResources().getString(ovrMetric.METRIC_DISPLAY_NAME[stat]);
                    TelemetryHelper.getInstance().logEvent("broadcast_stat_metric_hide", displayName);
                }
                break;
            case "com.lorletix.ovrmonitormetricsservice.ENABLE_STATS":
                // The global stats switch is separate from the per-metric flags set by
                // ENABLE_STAT/DISABLE_STAT.
                DeviceManager.get().getSettings().enableStats(true);
                break;
            case "com.lorletix.ovrmonitormetricsservice.DISABLE_STATS":
                DeviceManager.get().getSettings().enableStats(false);
                break;

            // Complex OVERLAY Action

            case "com.lorletix.ovrmonitormetricsservice.ENABLE_OVERLAY": {
                // The overlay is enabled first; each placement extra is then applied only if
                // present, leaving the other values as they were.
                DeviceManager.get().getSettings().enableOverlay(true);

                // Extract head locked status via extra
                if (intent.hasExtra(HEADLOCKED_EXTRA)) {
                    // The current value is the fallback, so a head-locked extra that is not a
                    // boolean keeps the existing setting.
                    boolean headLocked = intent.getBooleanExtra(HEADLOCKED_EXTRA, DeviceManager.get().getSettings().isOverlayHeadLocked());
                    DeviceManager.get().getSettings().setOverlayHeadLocked(headLocked);
                    TelemetryHelper.getInstance().logEvent("broadcast_head_lock", headLocked ? "on" : "off");
                }

                if (intent.hasExtra(SCALE_EXTRA)) {
                    // Scale, distance, pitch and yaw accept int or float extras through
                    // getFloatExtra.
                    float scale = getFloatExtra(intent, SCALE_EXTRA, DeviceManager.get().getSettings().getOverlayScale());
                    DeviceManager.get().getSettings().setOverlayScale(scale);
                }

                if (intent.hasExtra(DISTANCE_EXTRA)) {
                    float dist = getFloatExtra(intent, DISTANCE_EXTRA, DeviceManager.get().getSettings().getOverlayDistance());
                    DeviceManager.get().getSettings().setOverlayDistance(dist);
                }

                if (intent.hasExtra(PITCH_EXTRA)) {
                    float pitch = getFloatExtra(intent, PITCH_EXTRA, DeviceManager.get().getSettings().getOverlayPitch());
                    DeviceManager.get().getSettings().setOverlayPitch(pitch);
                }

                if (intent.hasExtra(YAW_EXTRA)) {
                    float yaw = getFloatExtra(intent, YAW_EXTRA, DeviceManager.get().getSettings().getOverlayYaw());
                    DeviceManager.get().getSettings().setOverlayYaw(yaw);
                }
                break;
            }
            case "com.lorletix.ovrmonitormetricsservice.DISABLE_OVERLAY":
                DeviceManager.get().getSettings().enableOverlay(false);
                break;

            // CSV Actions

            case "com.lorletix.ovrmonitormetricsservice.ENABLE_CSV":
                // Only flips the flag; DISABLE_CSV below additionally ends any recording that is
                // already running.
                DeviceManager.get().getSettings().enableRecordingMetrics(true);
                break;
            case "com.lorletix.ovrmonitormetricsservice.DISABLE_CSV":
                DeviceManager.get().getSettings().enableRecordingMetrics(false);
                // If we're recording metrics already, stop the current recording session(s)
                MetricAggregator.stopAllActiveRecordings();
                break;

            // DROPPED FRAMES Actions

            case "com.lorletix.ovrmonitormetricsservice.ENABLE_DROPPED_FRAME_SCREENSHOT": {
                DeviceManager.get().getSettings().enableDroppedFrameScreenshot(true);

                int count;
                if (intent.hasExtra(COUNT_EXTRA)) {
                    // A count extra that is not an int keeps the current limit, because that limit
                    // is the default.
                    count = intent.getIntExtra(COUNT_EXTRA, DeviceManager.get().getSettings().getDroppedFrameCountLimit());
                    DeviceManager.get().getSettings().setDroppedFrameCountLimit(count);
                } else {
                    // Without the extra, the current limit is read so that telemetry always
                    // reports the effective value.
                    count = DeviceManager.get().getSettings().getDroppedFrameCountLimit();
                }
                TelemetryHelper.getInstance().logEvent("broadcast_dropped_frame_count", String.valueOf(count));

                int seconds;
                if (intent.hasExtra(TIME_EXTRA)) {
                    seconds = intent.getIntExtra(TIME_EXTRA, DeviceManager.get().getSettings().getDroppedFrameTimeLimit());
                    DeviceManager.get().getSettings().setDroppedFrameTimeLimit(seconds);
                } else {
                    seconds = DeviceManager.get().getSettings().getDroppedFrameTimeLimit();
                }
                TelemetryHelper.getInstance().logEvent("broadcast_dropped_frame_seconds", String.valueOf(seconds));

                break;
            }
            case "com.lorletix.ovrmonitormetricsservice.DISABLE_DROPPED_FRAME_SCREENSHOT":
                DeviceManager.get().getSettings().enableDroppedFrameScreenshot(false);
                break;

            // LOW FPS Actions

            case "com.lorletix.ovrmonitormetricsservice.ENABLE_LOW_FPS_SCREENSHOT":
                DeviceManager.get().getSettings().enableLowFpsScreenshot(true);

                if (intent.hasExtra(THRESHOLD_EXTRA)) {
                    int threshold = intent.getIntExtra(THRESHOLD_EXTRA, DeviceManager.get().getSettings().getLowFpsScreenshotThreshold());
                    DeviceManager.get().getSettings().setLowFpsScreenshotThreshold(threshold);
                }
                // Telemetry logs the threshold in effect after the optional update, whether or not
                // the extra was sent.
                TelemetryHelper.getInstance().logEvent("broadcast_low_fps_threshold", String.valueOf(DeviceManager.get().getSettings().getLowFpsScreenshotThreshold()));

                if (intent.hasExtra(COOLDOWN_EXTRA)) {
                    int cooldown = intent.getIntExtra(COOLDOWN_EXTRA, DeviceManager.get().getSettings().getLowFpsScreenshotCooldown());
                    DeviceManager.get().getSettings().setLowFpsScreenshotCooldown(cooldown);
                }
                TelemetryHelper.getInstance().logEvent("broadcast_low_fps_cooldown", String.valueOf(DeviceManager.get().getSettings().getLowFpsScreenshotCooldown()));

                break;

            case "com.lorletix.ovrmonitormetricsservice.DISABLE_LOW_FPS_SCREENSHOT":
                DeviceManager.get().getSettings().enableLowFpsScreenshot(false);
                break;

            // STATE DUMP Action (logging)

            case "com.lorletix.ovrmonitormetricsservice.LOG_STATE": {
                // Load in all settings, but avoiding blocking or ANRing the receiver:
                Runnable runnable = () -> {
                    // (convert to JSON)
                    long logTag = intent.getLongExtra(TAG_EXTRA, Clock.now());
                    // This runs on the LogStateDump thread after onReceive has returned; the
                    // lambda keeps the intent and context alive until then.
                    String jsonSettings = DeviceManager.get().getSettings().asJSONString(context);
                    // Log it in chunks in case of truncation due to size
                    int chunkSize = 2 * 1024;
                    // All lines share one tag so a reader can pick out a dump from Start to End,
                    // e.g. tag 42 gives "SettingsBroadcastReceiver.Info.42".
                    String logPrefix = TAG + ".Info." + logTag;
                    Log.i(logPrefix, "Start::");
                    // Splits into 2048-character pieces: 5000 characters log as 2048, 2048 and
                    // 904; an empty string logs only Start and End.
                    for (int i = 0; i < jsonSettings.length(); i += chunkSize) {
                        String jsonChunk = jsonSettings.substring(i, Math.min(jsonSettings.length(), i + chunkSize));
                        Log.i(logPrefix, jsonChunk);
                    }
                    Log.i(logPrefix, "End::");
                };
                // post only queues the job, so the receiver is not held while the JSON is built.
                getHandler().post(runnable);
                break;
            }

            // PRESET Action

            case "com.lorletix.ovrmonitormetricsservice.ENABLE_PRESET_ADVANCED_PLUS_GPU":
                PerfDebugOverlayPreset.PRESET_ADVANCED_PLUS_GPU.apply();
                break;

            // SCREENSHOT ON DEMAND Actions

            case "com.lorletix.ovrmonitormetricsservice.ENABLE_OVERLAY_CAPTURE":
                DeviceManager.get().getSettings().allowOverlayCapture(true);
                break;
            case "com.lorletix.ovrmonitormetricsservice.DISABLE_OVERLAY_CAPTURE":
                DeviceManager.get().getSettings().allowOverlayCapture(false);
                break;

            // TAKE SCREENSHOT ON DEMAND Action

            case "com.lorletix.ovrmonitormetricsservice.TAKE_SCREENSHOT": {
                // With no monitored app, only a warning is logged and no screenshot is taken.
                String activePackage = OVRMonitorMetricsServiceBase.getMonitoredApp();
                if (activePackage != null) {
                    // Width and height default to 1024 each when their int extras are missing.
                    int width  = intent.getIntExtra("width", 1024);
                    int height = intent.getIntExtra("height", 1024);
                    Log.d(TAG, "Taking on-demand screenshot of " + activePackage + " (" + width + "x" + height + ")");
                    // Null is passed as the last argument only when overlay capture is allowed and
                    // the overlay is enabled; otherwise the settings' perf debug overlay is
                    // passed.
                    ScreenshotUtility.takeScreenshot(activePackage, width, height,
                        (DeviceManager.get().getSettings().isOverlayCaptureAllowed() && DeviceManager.get().getSettings().isOverlayEnabled()) ?
                        null : DeviceManager.get().getSettings().getPerfDebugOverlay());
                } else {
                    Log.w(TAG, "Cannot take screenshot: no monitored app");
                }
                break;
            }

            // (DATA) SERVICE Actions

            case "com.lorletix.ovrmonitormetricsservice.ENABLE_DATA_SERVICE":
                OVRMonitorMetricsServiceBase.setDataServiceActive(true);
                break;
            case "com.lorletix.ovrmonitormetricsservice.DISABLE_DATA_SERVICE":
                OVRMonitorMetricsServiceBase.setDataServiceActive(false);
                break;
        }

        // If anyone is listening and it requires refresh, notify
        boolean refreshRequired = !"com.lorletix.ovrmonitormetricsservice.LOG_STATE".equals(action);
        // LOG_STATE changes no settings, so it is the only action that skips the notification,
        // which runs on the receiver's thread.
        if (sListener != null && refreshRequired) sListener.onSettingsChanged();
    }

}
