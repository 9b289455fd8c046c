/*
 * Implements Device for the local device by forwarding record operations to static
 * MetricAggregator methods, and keeps only its own settings object. Both addEvent forms hand the
 * event to the aggregator and then, when a record comes back, push it to the settings' perf debug
 * overlay. The monitored app gets the single-app overlay update, and other apps get the per-app
 * update only in multi-app mode. loadRecord reads a record's file on a background thread through
 * an AsyncTask and then passes the result to the caller's callback.
 */
package com.lorletix.ovrmonitormetricsservice.device;

import android.os.AsyncTask;

import com.lorletix.ovrmonitormetricsservice.DataEvent;
import com.lorletix.ovrmonitormetricsservice.DebugEvent;
import com.lorletix.ovrmonitormetricsservice.HistoryRecord;
import com.lorletix.ovrmonitormetricsservice.MetricAggregator;
import com.lorletix.ovrmonitormetricsservice.MultiAppManager;
import com.lorletix.ovrmonitormetricsservice.OVRMonitorMetricsServiceBase;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The local device includes functions for interacting with data on the local device
 * <p>
 * These delegate to MetricAggregator, dealing with things like history records.
 */

public class LocalDevice extends Device {

    /**
     * Created together with this device; because DeviceManager keeps one LocalDevice, every caller
     * shares these settings.
     */
    private LocalSettingsConfig settings = new LocalSettingsConfig();

    @Override
    public LocalSettingsConfig getSettings() {
        return settings;
    }

    @Override
    public void deleteAllRecords() {
        MetricAggregator.deleteAllRecords();
    }

    @Override
    public void deleteRecord(HistoryRecord record) {
        MetricAggregator.deleteRecord(record);
    }

    @Override
    public Collection<HistoryRecord> getRecords() {
        return MetricAggregator.getRecords();
    }

    @Override
    public void saveRecord(HistoryRecord record) {
        MetricAggregator.saveRecord(record);
    }

    @Override
    public void loadRecord(HistoryRecord record, LoadRecordCallback onLoad){
        // File need to be loaded asynchronously
        ProcessLogOperation processLog = new ProcessLogOperation(onLoad);
        // Passes a single path, so doInBackground gets a one-element array.
        processLog.execute(record.getPath());
    }

    @Override
    public void finishRecording(String name, String subProcess) {
        MetricAggregator.finishRecording(name, subProcess);
    }

    @Override
    public void addEvent(String appName, String subProcess, DataEvent event) {
        HistoryRecord record = MetricAggregator.addEvent(appName, subProcess, event);
        // A null record from the aggregator means there is nothing to show on the overlay.
        if (record == null) {
            return;
        }

        // The monitored-app check comes first, so the monitored app always gets the single-app
        // update even in multi-app mode; any other app outside multi-app mode reaches no overlay
        // at all.
        if (OVRMonitorMetricsServiceBase.isMonitoredApp(appName)) {
            getSettings().getPerfDebugOverlay().Update(record, event);
        } else if (MultiAppManager.multiAppMode())  {
            getSettings().getPerfDebugOverlay().Update(appName, subProcess, record, event);
        }
    }

    @Override
    public void addEvent(String appName, String subProcess, DebugEvent event) {
        HistoryRecord record = MetricAggregator.addEvent(appName, subProcess, event);
        if (record == null) {
            return;
        }

        // Same routing as the DataEvent form, so changes to one form should be matched in the
        // other.
        if (OVRMonitorMetricsServiceBase.isMonitoredApp(appName)) {
            getSettings().getPerfDebugOverlay().Update(record, event);
        } else if (MultiAppManager.multiAppMode())  {
            getSettings().getPerfDebugOverlay().Update(appName, subProcess, record, event);
        }
    }

    @Override
    public DataEvent getLastEvent(String processName) {
        // Null here means the process has no active record, so there is no last event to return.
        HistoryRecord record = MetricAggregator.getActiveRecord(processName);
        if (record == null) {
            return null;
        }
        return record.getLastDataEvent();
    }

    /**
     * Loads record files off the main thread, following the AsyncTask call order: doInBackground
     * runs on a worker thread and onPostExecute runs on the main thread with its result.
     */
    private class ProcessLogOperation extends AsyncTask<String, Void, ArrayList<HistoryRecord>> {
        private LoadRecordCallback onLoad;

        public ProcessLogOperation(LoadRecordCallback callback) {
            super();
            onLoad = callback;
        }

        protected void onPreExecute() {
        }

        protected ArrayList<HistoryRecord> doInBackground(String... paths) {
            ArrayList<HistoryRecord> tempRecords = new ArrayList<>();
            for (String path : paths) {
                // A null result from a failed load is left out of the list, so the list can hold
                // fewer records than the paths given.
                HistoryRecord tempRecord = MetricAggregator.loadRecord(path);
                if (tempRecord != null) {
                    tempRecords.add(tempRecord);
                }
            }
            return tempRecords;
        }
        protected void onProgressUpdate(Void... values) {
        }
        /**
         * The callback gets the record only when exactly one was loaded; a failed load yields an
         * empty list and the callback receives null.
         */
        protected void onPostExecute(ArrayList<HistoryRecord> tempRecords) {
            // This assumes that there will only be one record loaded at a time
            onLoad.onLoad(tempRecords.size() == 1 ? tempRecords.get(0) : null);
        }
    }
}
