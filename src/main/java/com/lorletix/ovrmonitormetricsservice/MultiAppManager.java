/*
 * Tracks which app and activity pairs have reported recently, storing the latest timestamp for
 * each in a concurrent map that sMutex also guards. update stores timestamps and, at most once per
 * activeThresholdTime, prunes entries older than 2000 ms measured with Clock.now(), so callers
 * must pass timestamps on that same clock. getApps, getIndex and getCount all skip VR shell and
 * shell-environment apps. multiAppMode decides from the fresh entries whether several apps are
 * running together.
 */
package com.lorletix.ovrmonitormetricsservice;

import com.lorletix.ovrmonitormetricsservice.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the map of applications in use
 */
public class MultiAppManager {
    private static final String TAG = "MultiAppManager";
    /**
     * Sets both how old an entry may be, 2000 ms, and the minimum time between stale sweeps.
     */
    private static final long activeThresholdTime = 2000;
    /**
     * Starts at 0, so the first update always triggers a sweep.
     */
    private static long lastStaleCheck = 0;

    private static final Object sMutex = new Object();
    private static final ConcurrentHashMap<AppNameActivity, Long> appMap = new ConcurrentHashMap<>();

    public static int [] AppMetrics = {
        ovrMetric.METRIC_APPLICATION_PSS_MB,
        ovrMetric.METRIC_AVERAGE_FRAME_RATE,
        ovrMetric.METRIC_AVERAGE_PREDICTION_MICROSECONDS,
        ovrMetric.METRIC_EARLY_FRAME_COUNT,
        ovrMetric.METRIC_STALE_FRAME_COUNT,
        ovrMetric.METRIC_FOVEATION_LEVEL,
        ovrMetric.METRIC_EYE_BUFFER_WIDTH,
        ovrMetric.METRIC_EYE_BUFFER_HEIGHT,
        ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS,
        ovrMetric.METRIC_APPLICATION_VSS_MB,
        ovrMetric.METRIC_APPLICATION_RSS_MB,
        ovrMetric.METRIC_APPLICATION_DALVIK_PSS_MB,
        ovrMetric.METRIC_APPLICATION_PRIVATE_DIRTY_MB,
        ovrMetric.METRIC_APPLICATION_PRIVATE_CLEAN_MB,
        ovrMetric.METRIC_APPLICATION_USS_MB,
        ovrMetric.METRIC_MAX_CONSECUTIVE_STALE_FRAMES,
        ovrMetric.METRIC_MAX_REPEATED_FRAMES,
        ovrMetric.METRIC_DYNRES_RECOMMENDATION_PERCENTAGE,
        ovrMetric.METRIC_DYNRES_RECOMMENDATION_WIDTH,
        ovrMetric.METRIC_DYNRES_RECOMMENDATION_HEIGHT,
        ovrMetric.METRIC_RENDER_SCALE
    };

    private static boolean isEmerge(String app) {
        return "com.lorletix.emerge".equals(app);
    }

    // VR shell and shell environment are not counted as multiapps
    private static boolean ignoreAppMetrics(String app) {
        return OVRMonitorMetricsServiceBase.isVrShell(app) ||
                OVRMonitorMetricsServiceBase.isShellEnv(app);
    }

    private static boolean isTimestampValid(long timestamp) {
        final long currentTime = Clock.now();
        // An entry counts as valid when it is at most 2000 ms old. A timestamp ahead of the clock
        // gives a negative difference and also counts as valid.
        return currentTime - timestamp <= activeThresholdTime;
    }

    // Update map, add if needed
    public static void update(String appName, String activityName, long timestamp) {
        // Apps rejected by isValidApp never enter the map.
        if (!OVRMonitorMetricsServiceBase.isValidApp(appName)) {
            return;
        }
        AppNameActivity appNameActivity = new AppNameActivity(appName, activityName);

        synchronized (sMutex) {
            if (!appMap.containsKey(appNameActivity)) {
                Log.i(TAG, "New multiapp " + appName + "/" + activityName);
            }
            appMap.put(appNameActivity, timestamp);
        }

        long now = Clock.now();
        // Sweeping at most once per window keeps frequent updates from scanning the whole map each
        // time.
        if (now - lastStaleCheck >= activeThresholdTime) {
            removeStale();
            lastStaleCheck = now;
        }
    }

    // Remove stale apps from the map
    public static int removeStale() {
        int count = 0;
        synchronized (sMutex) {
            Iterator<Map.Entry<AppNameActivity, Long>> appIterator =
                    appMap.entrySet().iterator();
            while (appIterator.hasNext()) {
                Map.Entry<AppNameActivity, Long> appEntry = appIterator.next();

                AppNameActivity appNameActivity = appEntry.getKey();

                Long timestamp = appEntry.getValue();
                if (timestamp == null || !isTimestampValid(timestamp)) {
                    appIterator.remove();
                    count++;
                    Log.i(TAG, "Multiapp " + appNameActivity.getName() + "/" +
                              appNameActivity.getActivity() + " removed because it is stale");
                }
            }
        }
        return count;
    }

    // Clear map
    public static void clear() {
        Log.i(TAG, "Clearing all multiapp timestamps");
        synchronized (sMutex) {
            appMap.clear();
        }
    }

    // Getters
    public static List<AppNameActivity> getApps() {
        // Returns a new list in map iteration order. Stale entries stay in it until the next
        // sweep.
        List<AppNameActivity> appNames = new ArrayList<>();
        synchronized (sMutex) {
            for (AppNameActivity appNameActivity : appMap.keySet()) {
                if (!ignoreAppMetrics(appNameActivity.getName())) {
                    appNames.add(appNameActivity);
                }
            }
        }
        return appNames;
    }

    public static int getCount() {
        synchronized (sMutex) {
            // The lock is reentrant, so getApps can take it again inside this block.
            return getApps().size();
        }
    }

    public static Long getTime(String appName, String activityName) {
        AppNameActivity appNameActivity = new AppNameActivity(appName, activityName);
        synchronized (sMutex) {
            return appMap.get(appNameActivity);
        }
    }

    /**
     * Gives the pair's position among non-shell entries in map iteration order, matching getApps
     * for an unchanged map. For a map that iterates as [vrshell, A, B], B gets 1. Returns -1 for
     * shell apps or pairs not found. Activities are compared null-safely.
     */
    public static int getIndex(String appName, String activityName) {
        if (ignoreAppMetrics(appName)) {
            return -1;
        }
        int index = 0;
        synchronized (sMutex) {
            for (AppNameActivity appNameActivity : appMap.keySet()) {
                String name = appNameActivity.getName();
                String activity = appNameActivity.getActivity();
                if (name.equals(appName) && Objects.equals(activity, activityName)) {
                    return index;
                }
                if (!ignoreAppMetrics(name)) {
                    index++;
                }
            }
        }
        return -1;
    }

    // Multiapp mode: vrshell and shell environment with more than one other active app,
    // more than two other active apps, or emerge active
    public static boolean multiAppMode() {
        boolean shellEnv = false;
        boolean vrShell = false;
        boolean emerge = false;
        int appCount = 0;

        synchronized (sMutex) {
            for (AppNameActivity appNameActivity : appMap.keySet()) {
                Long val = appMap.get(appNameActivity);
                final String curApp = appNameActivity.getName();
                if (isTimestampValid(val)) {
                    if (OVRMonitorMetricsServiceBase.isVrShell(curApp)) {
                        vrShell = true;
                    } else if (OVRMonitorMetricsServiceBase.isShellEnv(curApp)) {
                        shellEnv = true;
                    } else if (isEmerge(curApp)) {
                      emerge = true;
                    } else {
                        appCount++;
                    }
                }
            }

        }
        return ((shellEnv && vrShell) && (appCount > 1))
            || appCount > 2 || emerge;
    }
}
