/*
 * Keeps two static maps of HistoryRecord objects behind one lock: sHistoryRecords is the catalog
 * of recordings keyed by CSV path, and sActiveRecords holds the sessions that are taking events,
 * keyed by the name stem from getAppFileName. Every addEvent call goes through getOrCreateRecord,
 * which reuses the active record for that key unless its end time is more than MAX_SESSION_GAP
 * before the event. When it does not reuse one, it ends every stale session and creates a record
 * at a path built from device, app, activity and start time. createRecord parses that same naming
 * scheme back when listAllRecords scans the metrics folder. Screenshot and screen-recording names
 * use the same stem with other extensions.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.log.Log;
import com.lorletix.ovrmonitormetricsservice.telemetry.TelemetryHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manages HistoryRecords for multiple applications
 */
public class MetricAggregator {
    // How long to wait before creating a new HistoryRecord for the same app
    private static final long MAX_SESSION_GAP = 2 * 60 * 1000;

    // Key = log file path
    // Value = history record
    private static final HashMap<String, HistoryRecord> sHistoryRecords = new HashMap<>();

    // Key = app file name (device, app and activity)
    // Value = history record
    private static final HashMap<String, HistoryRecord> sActiveRecords = new HashMap<>();

    // To make this class thread-safe
    private static final Object sMutex = new Object();

    /**
     * Apps whose names start with "com.lorletix." are left out unless internal-app metrics recording
     * is turned on in the local settings. All other app names are always kept. appName must not be
     * null.
     */
    private static boolean excludeApp(String appName) {
        return appName.startsWith("com.lorletix.") &&
                !DeviceManager.getLocal().getSettings().isInternalAppMetricsRecordingEnabled();
    }

    /**
     * Builds a record from each .csv name in the metrics folder without reading its contents, then
     * adds the ones not excluded whose path is not yet mapped.
     */
    public static void listAllRecords() {
        String folderPath = getMetricLogFolder();
        if (folderPath == null) {
            Log.e("MetricAggregator", "Cannot list records, metric log folder is null");
            return;
        }

        File folder = new File(folderPath);
        // A folder that does not exist yet just means nothing has been recorded, so there is
        // nothing to list.
        if (!folder.exists()) return;

        File[] files = folder.listFiles((dir, name) -> name.endsWith(".csv"));

        // listFiles returns null on an I/O error or when the path is not a directory.
        if (files == null) return;

        for (File file : files) {
            HistoryRecord record = createRecord(file.getPath());
            if (!excludeApp(record.getAppName()))
                synchronized (sMutex) {
                    // An instance already in the map, which may be loaded or recording, is kept
                    // instead of being replaced by this unloaded one.
                    if (!sHistoryRecords.containsKey(record.getPath()))
                        sHistoryRecords.put(record.getPath(), record);
                }
        }
    }

    /**
     * Splits the name on "-" and uses only the first, second and last pieces.
     * "dev-com.app#Main-D.csv" gives device "dev", app "com.app", activity "Main" and date D.
     * "com.app-D.csv" gives no device. "com.app.csv" has no "-", so the whole stem becomes the app
     * name and the date stays at the epoch. The returned record is not loaded.
     */
    public static HistoryRecord createRecord(String filePath) {
        File file = new File(filePath);

        String fileName = file.getName();
        Date date = new Date(0);
        String deviceName = null;
        String appName = null;
        String activityName = null;
        // Assumes a four-character extension such as ".csv". A name shorter than four characters
        // throws here.
        fileName = fileName.substring(0, fileName.length() - 4); // Remove the extension
        String[] fileNameSplit = fileName.split("-");
        if (fileNameSplit.length > 1) {
            String appNameActivityName = fileNameSplit[0];
            if (fileNameSplit.length > 2) {
                deviceName = fileNameSplit[0];
                appNameActivityName = fileNameSplit[1];
            }
            String[] appActivitySplit = appNameActivityName.split("#");
            if (appActivitySplit.length >= 2) {
                appName = appActivitySplit[0];
                activityName = appActivitySplit[1];
            } else
                appName = appNameActivityName;
            try {
                // Tries the current format first and then the old one. If both fail, the error is
                // logged and date stays at new Date(0).
                date = HistoryRecord.DateFormatNew.parse(fileNameSplit[fileNameSplit.length - 1]);
            } catch (ParseException e) {
                try {
                    // Shared with the recording threads, which parse old-format rows with it.
                    synchronized (HistoryRecord.DateFormatOld) {
                        date = HistoryRecord.DateFormatOld.parse(fileNameSplit[fileNameSplit.length - 1]);
                    }
                } catch (ParseException e2) {
                    Log.e("MetricAggregator", "Failed to parse data with new or old format",
                            e2);
                }
            }
        } else
            appName = fileName;

        return new HistoryRecord(date, deviceName, appName, activityName, filePath);
    }

    /**
     * Returns null without touching the catalog if load fails for any of the three caught reasons.
     * On success it overwrites any catalog entry at the same path, which listAllRecords never
     * does.
     */
    public static HistoryRecord loadRecord(String filePath) {
        HistoryRecord record = createRecord(filePath);
        try {
            record.load();
        } catch (FileNotFoundException fnfe) {
            Log.e("MetricAggregator", "Could not find record file", fnfe);
            return null;
        } catch (IOException ioe) {
            Log.e("MetricAggregator", "Could not read record file", ioe);
            return null;
        } catch (ParseException pe) {
            Log.e("MetricAggregator", "Could not parse record file", pe);
            return null;
        }
        if (!excludeApp(record.getAppName()))
            synchronized (sMutex) {
                sHistoryRecords.put(record.getPath(), record);
            }
        return record;
    }

    public static void saveRecord(HistoryRecord record) {
        // Force record creation
        record.startRecording();
        record.stopRecording();
    }

    public static void rekeyRecord(HistoryRecord record, String oldPath, String newPath) {
        // Does nothing when either path is null or both paths are equal.
        if (oldPath == null || newPath == null || oldPath.equals(newPath)) return;

        synchronized (sMutex) {
            // Removes the old key only when it maps to this very instance, so a different record
            // stored at oldPath is left in place.
            if (sHistoryRecords.get(oldPath) == record)
                sHistoryRecords.remove(oldPath);

            sHistoryRecords.put(newPath, record);
        }
    }

    /**
     * The record is stopped and unmapped under the lock. The file is deleted after the lock is
     * released, and the result of delete is ignored.
     */
    public static void deleteRecord(HistoryRecord record) {
        synchronized (sMutex) {
            record.stopRecording();
            sHistoryRecords.remove(record.getPath());
        }

        File file = new File(record.getPath());
        file.delete();
    }

    public static void finishRecording(String appName, String appActivity) {
        synchronized (sMutex) {
            // The key is built with a null device, so this only finds records that were added
            // without a device name.
            String recordKey = getAppFileName(null, appName, appActivity);
            HistoryRecord curRecord = sActiveRecords.get(recordKey);

            if (curRecord != null) {
                curRecord.stopRecording();
                curRecord.unload();
                // Removes every key that points at the record, which includes the app-only alias.
                // Finishing ("com.app", "Main") therefore drops both "com.app#Main" and "com.app".
                sActiveRecords.entrySet().removeIf(
                                                   entry ->
                                                           entry.getValue() == curRecord);
            }
        }
    }

    /**
     * Stops and deletes the file of each catalogued record while holding the lock, then empties
     * the catalog.
     */
    public static void deleteAllRecords() {
        synchronized (sMutex) {
            for (HistoryRecord record : sHistoryRecords.values()) {
                record.stopRecording();

                File file = new File(record.getPath());
                file.delete();
            }
            sHistoryRecords.clear();
        }
    }

    /**
     * Rescans the disk first so new files show up. Returns a copy taken under the lock, so later
     * changes to the map don't reach it.
     */
    public static Collection<HistoryRecord> getRecords() {
        listAllRecords();
        synchronized (sMutex) { return new ArrayList<>(sHistoryRecords.values()); }
    }

    /**
     * Records stay loaded and stay in sActiveRecords. A later event inside the gap reuses the
     * record, and getOrCreateRecord starts it recording again if settings allow.
     */
    public static void stopAllActiveRecordings() {
        synchronized (sMutex) {
            for (HistoryRecord curRecord : sActiveRecords.values()) {
                curRecord.stopRecording();
            }
        }
    }

    /**
     * After this, the next event for any app starts a new record whatever the gap.
     */
    public static void endAllActiveSessions() {
        synchronized (sMutex) {
            for (HistoryRecord curRecord : sActiveRecords.values()) {
                curRecord.stopRecording();
                curRecord.unload();
            }
            sActiveRecords.clear();
        }
    }

    // Folder where captured metrics are stored
    @SuppressLint("ExternalStorageUse")
    public static String getMetricLogFolder() {
        Context context = App.getContext();
        if (context == null) {
            Log.e("MetricAggregator", "App context is null, cannot get metric log folder");
            return null;
        }

        // Prefers the app-specific external directory and falls back to internal storage. The
        // result ends in "/" so a file name can be appended directly. The folder itself is only
        // named here, not created.
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir == null) {
            File internalDir = context.getFilesDir();
            if (internalDir != null)
              return internalDir.getPath() + "/CapturedMetrics/";
          else {
            Log.e("MetricAggregator", "Both external and internal storage are unavailable");
            return null;
          }
        } else
          return externalDir.getPath() + "/CapturedMetrics/";
    }

    public static String getMetricLogPath(Date startTime, String deviceName,
                                          String appName, String appActivity) {
        // A null folder makes getOrCreateRecord treat record creation as failed.
        String folderPath = getMetricLogFolder();
        if (folderPath == null) {
            Log.e("MetricAggregator", "Cannot get metric log path, folder is null");
            return null;
        }
        return folderPath +
                getMetricLogFileName(startTime, deviceName, appName, appActivity);
    }

    /**
     * ("dev", "com.app", "Main") gives "dev-com.app#Main", and (null, "com.app", null) gives
     * "com.app". This string is both the sActiveRecords key and the file-name stem that
     * createRecord parses.
     */
    private static String getAppFileName(String deviceName, String appName, String appActivity) {
        return (deviceName != null ? deviceName + "-" : "") + appName +
                (appActivity != null ? "#" + appActivity : "");
    }

    public static String getMetricLogFileName(Date startTime, String deviceName,
                                              String appName, String appActivity) {
        // Appends "-", the start time in the new date format and ".csv", which is the layout
        // createRecord expects.
        return getAppFileName(deviceName, appName, appActivity) + "-" +
                HistoryRecord.DateFormatNew.format(startTime) + ".csv";
    }

    @SuppressLint("ExternalStorageUse")
    public static String getScreenshotFolder() {
        // Shares the public Pictures directory, under an OVRMetricsTool subfolder, for both
        // screenshots and screen recordings.
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "OVRMetricsTool").getPath() + "/";
    }

    public static String getScreenshotPath(Date startTime, String deviceName,
                                           String appName, String appActivity) {
        String folderPath = MetricAggregator.getScreenshotFolder();
        if (folderPath == null) {
            Log.e("MetricAggregator", "Cannot get screenshot path, folder is null");
            return null;
        }
        return folderPath +
                getScreenshotFileName(startTime, deviceName, appName, appActivity);
    }

    public static String getScreenshotFileName(Date startTime, String deviceName,
                                               String appName, String appActivity) {
        // Uses the same stem and date as the metric log, so a capture carries the same name as its
        // CSV apart from the extension.
        return getAppFileName(deviceName, appName, appActivity) + "-" +
                HistoryRecord.DateFormatNew.format(startTime) + ".jpg";
    }

    public static String getScreenRecordingPath(Date startTime, String deviceName,
                                               String appName, String appActivity) {
        String folderPath = MetricAggregator.getScreenshotFolder();
        if (folderPath == null) {
            Log.e("MetricAggregator", "Cannot get screen recording path, folder is null");
            return null;
        }
        return folderPath +
                getScreenRecordingFileName(startTime, deviceName, appName, appActivity);
    }

    public static String getScreenRecordingFileName(Date startTime, String deviceName,
                                               String appName, String appActivity) {
        return getAppFileName(deviceName, appName, appActivity) + "-" +
                HistoryRecord.DateFormatNew.format(startTime) + ".mp4";
    }

    public static HistoryRecord addEvent(String appName, String appActivity, DataEvent event) {
        // A null device gives the same key that finishRecording builds.
        return addEvent(null, appName, appActivity, event);
    }

    public static HistoryRecord addEvent(String deviceName, String appName,
                                         String appActivity, DataEvent event) {
        // The lock covers both lookup and creation, so two events for the same key cannot each
        // create a record.
        synchronized (sMutex) {
            HistoryRecord curRecord = getOrCreateRecord(deviceName, appName,
                    appActivity, event.getTime());
            if (curRecord == null) {
                Log.e("MetricAggregator", "Cannot add event, failed to create record");
                return null;
            }
            curRecord.addEvent(event);
            return curRecord;
        }
    }

    public static HistoryRecord addEvent(String appName, String appActivity, DebugEvent event) {
        return addEvent(null, appName, appActivity, event);
    }

    public static HistoryRecord addEvent(String deviceName, String appName,
                                         String appActivity, DebugEvent event) {
        synchronized (sMutex) {
            HistoryRecord curRecord = getOrCreateRecord(deviceName, appName, appActivity, event.getTime());
            if (curRecord == null) {
                Log.e("MetricAggregator", "Cannot add event, failed to create record");
                return null;
            }
            curRecord.addEvent(event);
            return curRecord;
        }
    }

    public static HistoryRecord getActiveRecord(String appName) {
        synchronized (sMutex) {
            // The argument is used as the key exactly as given. A bare app name hits the app-only
            // alias, and a device-prefixed record needs "device-app" in the argument.
            return sActiveRecords.get(appName);
        }
    }

    // Create a new "active" HistoryRecord if necessary
    private static HistoryRecord getOrCreateRecord(String deviceName,
                                    String appName, String appActivity, Date time) {
        // Both callers hold sMutex. With an end time of 0, an event at 120000 ms reuses the
        // record, because 0 + 120000 < 120000 is false, and an event at 120001 ms starts a new
        // one.
        String recordKey = getAppFileName(deviceName, appName, appActivity);
        HistoryRecord curRecord = sActiveRecords.get(recordKey);
        if (curRecord != null &&
                curRecord.getEndTime().getTime() + MAX_SESSION_GAP < time.getTime()) {
            curRecord = null;
        }
        if (curRecord == null) {
            // Whenever a new record is needed, every active session older than the gap is also
            // ended. Keys are collected first so the map is not changed while it is being
            // iterated. The set makes sure a record stored under two keys is stopped and unloaded
            // only once.
            ArrayList<String> keysToRemove = new ArrayList<>();
            Set<HistoryRecord> recordsToRemove = new HashSet<>();
            for (Map.Entry<String, HistoryRecord> entry : sActiveRecords.entrySet()) {
                if (entry.getValue().getEndTime().getTime() + MAX_SESSION_GAP < time.getTime()) {
                    keysToRemove.add(entry.getKey());
                    recordsToRemove.add(entry.getValue());
                }
            }

            for (HistoryRecord r : recordsToRemove) {
                r.stopRecording();
                r.unload();
            }

            for (String k : keysToRemove) {
                sActiveRecords.remove(k);
            }

            String logPath = getMetricLogPath(time, deviceName, appName, appActivity);
            // Stale sessions have already been removed at this point, so a failure leaves this key
            // with no active record.
            if (logPath == null) {
                Log.e("MetricAggregator", "Cannot create record, log path is null");
                return null;
            }
            curRecord = new HistoryRecord(time, deviceName, appName, appActivity, logPath);
            // Log usage of each tracked app
            TelemetryHelper.getInstance().logEvent("record_created", new String[]{appName});
            // When recording is off or the app is excluded, the record still becomes active and
            // collects events in memory, but it is not catalogued.
            if (DeviceManager.getLocal().getSettings().isRecordingMetricsEnabled() &&
                    !excludeApp(curRecord.getAppName()))
                sHistoryRecords.put(curRecord.getPath(), curRecord);
            sActiveRecords.put(recordKey, curRecord);
            if (appActivity != null) {
                // Add a key for just the appName as well
                String masterKey = getAppFileName(deviceName, appName, null);
                // Lets lookups by app name alone, such as getActiveRecord or finishRecording with
                // a null activity, find the most recent record created for that app.
                sActiveRecords.put(masterKey, curRecord);
            }
        }
        // Applies to reused records too, so a session stopped by stopAllActiveRecordings starts
        // recording again on its next event.
        if (DeviceManager.getLocal().getSettings().isRecordingMetricsEnabled() &&
                !curRecord.isRecording() && !excludeApp(curRecord.getAppName()))
            curRecord.startRecording();
        return curRecord;
    }
}
