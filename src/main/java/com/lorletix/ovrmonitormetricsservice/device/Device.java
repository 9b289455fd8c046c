package com.lorletix.ovrmonitormetricsservice.device;

import com.lorletix.ovrmonitormetricsservice.DataEvent;
import com.lorletix.ovrmonitormetricsservice.DebugEvent;
import com.lorletix.ovrmonitormetricsservice.HistoryRecord;

import java.util.Collection;

/**
 * The device interface.
 *
 * This interface should abstract the interaction between Metric Service and the device it is running on.
 * Records can be interacted with in a device agnostic way.
 */

public abstract class Device {
    /**
     * Receives the loaded record. LocalDevice passes null when the load does not produce exactly
     * one record.
     */
    public interface LoadRecordCallback {
        void onLoad(HistoryRecord loadedRecord);
    }

    abstract public SettingsConfig getSettings();

    abstract public void deleteAllRecords();

    abstract public void deleteRecord(HistoryRecord record);

    abstract public Collection<HistoryRecord> getRecords();

    abstract public void saveRecord(HistoryRecord record);

    /**
     * Completion may come later. The result arrives through onLoad, not as a return value.
     */
    abstract public void loadRecord(HistoryRecord record, LoadRecordCallback onLoad);

    abstract public void finishRecording(String name, String subProcess);

    abstract public void addEvent(String appName, String subProcess, DataEvent event);

    abstract public void addEvent(String appName, String subProcess, DebugEvent event);

    /**
     * LocalDevice returns null when processName has no active record.
     */
    abstract public DataEvent getLastEvent(String processName);
}
