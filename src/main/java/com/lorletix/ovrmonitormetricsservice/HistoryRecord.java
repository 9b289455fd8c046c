package com.lorletix.ovrmonitormetricsservice;

import com.lorletix.ovrmonitormetricsservice.bluetooth.SerializationBuffer;
import com.lorletix.ovrmonitormetricsservice.log.Log;
import com.lorletix.ovrmonitormetricsservice.telemetry.TelemetryHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the data and debug events of one application session. mMutex guards both lists and the
 * recording fields; while recording, new events are also queued to a thread that writes them as
 * CSV.
 */
public class HistoryRecord {

    // === Default configuration ===
    // How long to keep short-term (run-length only) data (ms).
    private static final long ShortTermDataRetentionPeriodMs = 5 * 60 * 1000;
    // Old format for timestamps.
    public final static SimpleDateFormat DateFormatOld = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    // New format for timestamps.
    public final static SimpleDateFormat DateFormatNew = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private final Object mMutex = new Object();
    private final ArrayList<DataEvent> mDataEvents = new ArrayList<DataEvent>();
    private final ArrayList<DebugEvent> mDebugEvents = new ArrayList<DebugEvent>();
    private final String mAppName;
    private final String mAppActivity;
    private final String mDeviceName;
    private final Date mStartTime;
    private Date mRecordingStartTime;
    private String mFilePath;
    private boolean mIsLoaded;
    private Thread mRecordingThread;
    private boolean mIsRecording;
    private LinkedBlockingQueue<HistoryRecordEvent> mRecordingQueue;
    private boolean mCsvSaveEventLogged;

    // Creates a new HistoryRecord; no data is loaded from disk.
    public HistoryRecord(Date startTime, String deviceName, String appName, String appActivity, String filePath) {
        mStartTime = startTime;
        mRecordingStartTime = startTime;
        // A null or empty app name becomes a placeholder, so getFullName and the AppMetricsManager
        // lookups always get a non-null name.
        mAppName = appName != null && !appName.equals("") ? appName : "(Unknown Application)";
        mAppActivity = appActivity;
        mDeviceName = deviceName;
        mFilePath = filePath;
    }

    // Adds a live data event (mostly chart entries).
    // The added event will be recorded to disk if and only if we are currently recording.
    public void addEvent(DataEvent event) {
        // Events at or before the record start are ignored, so they reach neither the lists nor
        // the file.
        if (event.getTime().compareTo(mStartTime) > 0) {
            synchronized (mMutex) {
                mDataEvents.add(event);
                if (mIsRecording) {
                    enqueueEvent(event);
                }
                // If the record isn't completely loaded,
                // then trim out short-term live data that has been present for a while.
                // This avoids loading up the device with too much data if someone is observing the stats live,
                // but it does provide the benefit that if part of the log starts recording mid-stream,
                // such as due to a restart or failed connection mid-recording,
                // it can pick up where it left off.
                if (!mIsLoaded) {
                    trimDataEvents();
                }
            }
        }
    }

    // Adds a debug event (mostly console entries), always considered live.
    // The added event will be recorded to disk if and only if we are currently recording.
    public void addEvent(DebugEvent event) {
        // Transient debug events are dropped before the time check; they are neither stored nor
        // recorded.
        if (event.isTransient()) {
            return;
        }
        if (event.getTime().compareTo(mStartTime) > 0) {
            synchronized (mMutex) {
                mDebugEvents.add(event);
                if (mIsRecording) {
                    enqueueEvent(event);
                }
                if (!mIsLoaded) {
                    trimDebugEvents();
                }
            }
        }
    }

    public String getAppName() {
        return mAppName;
    }

    public boolean hasAppActivity() {
        return mAppActivity != null;
    }

    public String getAppActivity() {
        return mAppActivity;
    }

    /**
     * E.g. "app/activity", or just the app name when there is no activity.
     */
    public String getFullName() {
        return mAppName + (hasAppActivity() ? "/" + mAppActivity : "");
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getPath() {
        return mFilePath;
    }

    /**
     * Returns a new array on each call; later additions do not show up in it.
     */
    public DataEvent[] getDataEvents() {
        synchronized (mMutex) {
            return mDataEvents.toArray(new DataEvent[mDataEvents.size()]);
        }
    }

    public DebugEvent[] getDebugEvents() {
        // Transient debug events are never stored, so they are not included.
        synchronized (mMutex) {
            return mDebugEvents.toArray(new DebugEvent[mDebugEvents.size()]);
        }
    }
    /**
     * Merges the two time-ordered lists into one ordered array. On equal times the data event goes
     * first, since a debug event is taken only when strictly earlier.
     */
    public HistoryRecordEvent[] getEvents() {
        synchronized (mMutex) {
            int i = 0, j = 0, k = 0;
            int dataEventsCount = mDataEvents.size();
            int debugEventsCount = mDebugEvents.size();
            HistoryRecordEvent[] events = new HistoryRecordEvent[dataEventsCount + debugEventsCount];
            while (i < dataEventsCount || j < debugEventsCount) {
                if (i == dataEventsCount) {
                    events[k] = mDebugEvents.get(j++);
                } else if (j == debugEventsCount) {
                    events[k] = mDataEvents.get(i++);
                } else {
                    DebugEvent debugEvent = mDebugEvents.get(j);
                    DataEvent dataEvent = mDataEvents.get(i);
                    if (debugEvent.getTime().compareTo(dataEvent.getTime()) < 0) {
                        events[k] = debugEvent;
                        ++j;
                    } else {
                        events[k] = dataEvent;
                        ++i;
                    }
                }
                ++k;
            }
            return events;
        }
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public Date getRecordingStartTime() {
        return mRecordingStartTime;
    }

    /**
     * Returns the later of the two lists' last events, or the start time when both are empty. This
     * relies on each list's tail being its latest event.
     */
    public Date getEndTime() {
        DataEvent lastDataEvent = getLastDataEvent();
        DebugEvent lastDebugEvent = getLastDebugEvent();
        if (lastDebugEvent == null && lastDataEvent == null) {
            return getStartTime();
        } else if (lastDataEvent == null) {
            return lastDebugEvent.getTime();
        } else if (lastDebugEvent == null) {
            return lastDataEvent.getTime();
        }
        if (lastDataEvent.getTime().compareTo(lastDebugEvent.getTime()) < 0) {
            return lastDebugEvent.getTime();
        }
        return lastDataEvent.getTime();
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public DataEvent getLastDataEvent() {
        synchronized (mMutex) {
            return !mDataEvents.isEmpty() ? mDataEvents.get(mDataEvents.size() - 1) : null;
        }
    }

    public DebugEvent getLastDebugEvent() {
        synchronized (mMutex) {
            return !mDebugEvents.isEmpty() ? mDebugEvents.get(mDebugEvents.size() - 1) : null;
        }
    }

    public int getDataEventCount() {
        synchronized (mMutex) {
            return mDataEvents.size();
        }
    }

    public int getDebugEventCount() {
        synchronized (mMutex) {
            return mDebugEvents.size();
        }
    }

    // Loads the entire record from disk.
    public void load() throws IOException, ParseException, FileNotFoundException {
        // Load in the events.
        ArrayList<HistoryRecordEvent> newEvents = loadEvents();

        // Populate the events.
        synchronized (mMutex) {
            // Set before merging so later live events are no longer trimmed. The file is read
            // outside the lock, and addUniqueEvent merges its events with any live ones already
            // held.
            mIsLoaded = true;
            for (HistoryRecordEvent evt : newEvents) {
                if (evt instanceof DataEvent) {
                    addUniqueEvent((DataEvent) evt);
                }
                if (evt instanceof DebugEvent) {
                    addUniqueEvent((DebugEvent) evt);
                }
            }
        }
    }

    private ArrayList<HistoryRecordEvent> loadEvents() throws IOException, ParseException, FileNotFoundException {
        // Read the entire record from disk and return it.
        ArrayList<HistoryRecordEvent> newEvents = new ArrayList<HistoryRecordEvent>();
        boolean readTimestampsNew = false;
        boolean readTimestampsNewFirst = true;
        BufferedReader br = new BufferedReader(new FileReader(mFilePath));
        try {
            String line;
            int[] columnStats = null;
            boolean isHeaderLine = true;
            while((line = br.readLine()) != null) {
                String[] cols = line.split(",");
                // If this is the first line, then it is the header.
                // Read out the stats in the header.
                if (isHeaderLine) {
                    // Header row. Column 0 is the time stamp. Each remaining column i+1 maps
                    // through columnStats[i] to a built-in metric index 0..140, to an app metric id
                    // plus 141, or to METRIC_NONE when unknown, and unknown columns are ignored.
                    columnStats = new int[cols.length - 1];
                    for (int i = 0; i < cols.length - 1; ++i) {
                        columnStats[i] = ovrMetric.METRIC_NONE;
                        for (int j = 0; j < ovrMetric.METRIC_MAX_AGGREGATED; ++j) {
                            if (ovrMetric.METRIC_NAME[j].equals(cols[i + 1])) {
                                columnStats[i] = j;
                                break;
                            }
                        }

                        if (columnStats[i] == ovrMetric.METRIC_NONE) {
                            // Check to see if this is an app metric.
                            int statFromApp = AppMetricsManager.getMetricId(mAppName, cols[i + 1]);
                            if (statFromApp != AppMetricsManager.METRIC_NONE) {
                                columnStats[i] = statFromApp + ovrMetric.METRIC_MAX_AGGREGATED;
                            }
                        }
                    }
                    isHeaderLine = false;
                    continue;
                }

                // If this is not the first line, then it is a constant time entry.

                // Read out the time (1st column).
                DataEvent entry = null;
                StringBuilder debugEntry = null;
                Date entryTime;
                // The format is chosen from the first data row only and applied to the whole file. A
                // space means DateFormatOld; otherwise the field is a millisecond offset from
                // getStartTime(), so the record must be loaded with the start time it was written
                // with.
                if (readTimestampsNewFirst) {
                    // Old timestamps contain a space; new ones are millisecond offsets from the start time.
                    readTimestampsNewFirst = false;
                    readTimestampsNew = !cols[0].contains(" ");
                }

                if (readTimestampsNew) {
                    long startTime = getStartTime().getTime();
                    long delta = Long.parseLong(cols[0]);
                    entryTime = new Date(startTime + delta);
                } else {
                    synchronized (DateFormatOld) {
                        entryTime = DateFormatOld.parse(cols[0]);
                    }
                }

                // Read out the stats (rest of the columns).
                for (int i = 0; i < cols.length - 1; ++i) {
                    // Fields beyond the header width are debug text. They are rejoined with commas
                    // because the text is written unescaped and was split above. E.g. with 2 metric
                    // columns, "1500,,,a,b" leaves both metrics empty and yields debug text "a,b".
                    if (i >= columnStats.length) {
                        // This is a debug column.
                        if (debugEntry == null) {
                            debugEntry = new StringBuilder();
                        }
                        if (debugEntry.length() > 0) {
                            debugEntry.append(",");
                        }
                        debugEntry.append(cols[i + 1]);
                        continue;
                    }
                    int index = columnStats[i];
                    // Empty fields and unknown columns are skipped, so a row with no filled known
                    // metric produces no DataEvent. A non-empty field must parse as an int, or
                    // NumberFormatException propagates.
                    if (index == ovrMetric.METRIC_NONE || cols[i + 1].length() <= 0) {
                        continue;
                    }
                    if (entry == null) {
                        entry = new DataEvent(entryTime, cols.length - 1);
                    }
                    int value = Integer.parseInt(cols[i + 1]);
                    entry.setStat(index, value);
                }

                if (entry != null) {
                    newEvents.add(entry);
                }
                if (debugEntry != null && debugEntry.length() > 0) {
                    newEvents.add(new DebugEvent(entryTime, debugEntry.toString(), false));
                }
            }
        } finally {
            br.close();
        }
        return newEvents;
    }

    // Unloads the data events associated with this history record.
    public void unload() {
        synchronized (mMutex) {
            mIsLoaded = false;
            mDataEvents.clear();
            mDebugEvents.clear();
        }
    }


    public void startRecording() {
        String oldPath = null, newPath = null;
        synchronized (mMutex) {
            // A second call while recording does nothing.
            if (mIsRecording) {
                return;
            }
            // Only the recording start moves to now; mStartTime is unchanged, so offsets in the
            // file stay relative to the record start.
            mRecordingStartTime = new Date();

            // Generate the recording path.
            String recordingPath = MetricAggregator.getMetricLogPath(mRecordingStartTime, mDeviceName, mAppName, mAppActivity);
            // When the path changes, MetricAggregator.rekeyRecord is called with the old and new
            // path after mMutex is released.
            if (recordingPath != null && !recordingPath.equals(mFilePath)) {
                // Recording to a new path, rekey afterwards.
                oldPath = mFilePath;
                newPath = recordingPath;
                mFilePath = recordingPath;
            }

            // Record all events to disk.
            mIsRecording = true;
            mCsvSaveEventLogged = false;
            mRecordingQueue = new LinkedBlockingQueue<HistoryRecordEvent>();
            mRecordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // == Prepare the file ==
                    // Grab the path and open it.
                    String path = getPath();
                    File logFile = new File(path);
                    File logDirectory = logFile.getParentFile();
                    if(!logDirectory.exists()) {
                        logDirectory.mkdirs();
                    }
                    // The directory becomes readable by everyone and writable only by the owner;
                    // the file gets the same below.
                    logDirectory.setReadable(true, false);
                    logDirectory.setWritable(true, true);
                    Log.d("MetricAggregator", "Writing file to " + path);


                    // Grab any events that we may have read in from the file previously.
                    ArrayList<HistoryRecordEvent> previousEvents = null;
                    // An existing file is read back, deleted and rewritten under the current
                    // header, so its rows are kept. If reading fails, it is kept beside the new
                    // file under its name plus ".bak".
                    if (logFile.exists()) {
                        try {
                            previousEvents = loadEvents();
                        } catch (Exception e) {
                            // Set the events to null if we failed to load them.
                            previousEvents = null;
                            Log.e("HistoryRecord", "Could not load " + path, e);
                        }

                        // Delete the old file, or move an unreadable one aside, and recreate it.
                        if (previousEvents != null) {
                            logFile.delete();
                        } else {
                            logFile.renameTo(new File(path + ".bak"));
                        }
                    }

                    BufferedWriter writer = null;
                    try {
                        logFile.createNewFile();
                        logFile.setReadable(true, false);
                        logFile.setWritable(true, true);
                        writer = new BufferedWriter(new FileWriter(path));

                        // === Output CSV Header ===
                        writer.write("Time Stamp");
                        for (int i = 0; i < ovrMetric.METRIC_MAX_AGGREGATED; ++i) {
                            writer.write(",");
                            writer.write(ovrMetric.METRIC_NAME[i]);
                        }


                        for (int i = 0; i < AppMetricsManager.getMetricsCount(mAppName); ++i) {
                            writer.write(",");
                            writer.write(AppMetricsManager.getMetricName(mAppName, i));
                        }


                        // === Write out the old events ===
                        boolean endedWithDataEvent = false;
                        // Ends as the time of the last rewritten event. Queued events at or before
                        // it are skipped below, so a resumed recording does not repeat rows. With
                        // no previous events it stays at epoch 0 and lets every event through.
                        Date lastTimeStamp = new Date(0);
                        if (previousEvents != null) {
                            for (HistoryRecordEvent evt : previousEvents) {
                                lastTimeStamp = evt.getTime();
                                if (evt instanceof DebugEvent) {
                                    // A debug event right after a data event is appended to that
                                    // row; otherwise it starts a row of its own.
                                    writeDebugEvent(writer, (DebugEvent) evt, !endedWithDataEvent);
                                    endedWithDataEvent = false;
                                }
                                if (evt instanceof DataEvent) {
                                    writeDataEvent(writer, (DataEvent) evt);
                                    endedWithDataEvent = true;
                                }
                            }
                        }

                        // === Continuously write out the new events from our queue ===
                        boolean gracefulTermination = false;
                        // Only a TerminateEvent ends the loop; an interrupt is logged and the wait
                        // resumes.
                        while (!gracefulTermination) {
                            try {
                                HistoryRecordEvent evt = mRecordingQueue.take();
                                // TerminateEvent has a null time, so this check must come before
                                // the getTime() comparison.
                                if (evt instanceof TerminateEvent) {
                                    gracefulTermination = true;
                                    break;
                                }
                                if (evt.getTime().compareTo(lastTimeStamp) > 0) {
                                    if (evt instanceof DebugEvent) {
                                        writeDebugEvent(writer, (DebugEvent) evt, !endedWithDataEvent);
                                        endedWithDataEvent = false;
                                    }
                                    if (evt instanceof DataEvent) {
                                        writeDataEvent(writer, (DataEvent) evt);
                                        endedWithDataEvent = true;
                                    }
                                }
                            } catch (InterruptedException e) {
                                Log.e("HistoryRecord", e.toString());
                            }
                        }

                        // Done writing.
                        writer.close();

                        // Logged once per recording; startRecording resets the flag.
                        if (!mCsvSaveEventLogged) {
                            TelemetryHelper.getInstance().logEvent("csv_file_saved", new String[]{mAppName});
                            mCsvSaveEventLogged = true;
                        }
                    } catch (IOException e) {
                        Log.e("HistoryRecord", e.toString());
                    } finally {
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (IOException e) {
                                // Ignore
                            }
                        }
                    }
                    // Also reached after an IOException, so addEvent stops enqueueing once the
                    // writer has ended.
                    mIsRecording = false;
                }
            });
            mRecordingThread.start();
        }

        if (oldPath != null) {
            // Rekey this record store if necessary.
            MetricAggregator.rekeyRecord(this, oldPath, newPath);
        }
    }

    public void stopRecording() {
        synchronized (mMutex) {
            if (!mIsRecording) {
                return;
            }
            // Queue up a termination event.
            enqueueEvent(new TerminateEvent());
            // Wait for it to terminate.
            try {
                // The writer thread must never take mMutex, because this join runs while holding
                // it and would deadlock. By the time join returns, the thread has already set
                // mIsRecording to false.
                mRecordingThread.join();
            } catch (InterruptedException e) {
                Log.e("HistoryRecord", e.toString());
            }
            mRecordingThread = null;
            mRecordingQueue = null;
        }
    }

    /**
     * Keeps mDataEvents sorted by time, scanning from the tail. An event with an equal time counts
     * as a duplicate whatever its stats, and an event earlier than all others goes to the front.
     */
    private void addUniqueEvent(DataEvent event) {
        // Iterate over the collection.
        for (int i = mDataEvents.size() - 1; i >= 0; --i) {
            int cmp = event.getTime().compareTo(mDataEvents.get(i).getTime());

            // If the time of the event matches the time of another event,
            // then we don't need to add it (duplicate).
            if (cmp == 0) {
                return;
            }

            if (cmp > 0) {
                // Event goes after this event.
                mDataEvents.add(i + 1, event);
                return;
            }
        }
        // Didn't find a spot in the collection.
        // Add to the beginning of the collection.
        mDataEvents.add(0, event);
    }

    /**
     * Keeps mDebugEvents sorted by time; a duplicate needs both equal time and equal text. With
     * equal time but different text the scan continues, so the new event lands before the existing
     * events of that time.
     */
    private void addUniqueEvent(DebugEvent event) {
        // Iterate over the collection.
        for (int i = mDebugEvents.size() - 1; i >= 0; --i) {
            DebugEvent dbgEvent = mDebugEvents.get(i);
            int cmp = event.getTime().compareTo(dbgEvent.getTime());

            // If the time and text of the event match another event,
            // then we don't need to add it (duplicate).
            if (cmp == 0 && event.getDebugString().equals(dbgEvent.getDebugString())) {
                return;
            }

            if (cmp > 0) {
                // Event goes after this event.
                mDebugEvents.add(i + 1, event);
                return;
            }
        }
        // Didn't find a spot in the collection.
        // Add to the beginning of the collection.
        mDebugEvents.add(0, event);
    }

    /**
     * Retries until put succeeds; an interrupt is logged, not propagated. The queue has capacity
     * Integer.MAX_VALUE, so put practically never waits for space.
     */
    private void enqueueEvent(HistoryRecordEvent evt) {
        // Queue up an event and retry if interrupted.
        boolean success = false;
        while (!success) {
            try {
                mRecordingQueue.put(evt);
                success = true;
            } catch (InterruptedException e) {
                Log.e("HistoryRecord", e.toString());
            }
        }
    }

    /**
     * Built-in metrics take indexes 0..140 and app metrics follow from 141, matching the header
     * written while recording and the column mapping in loadEvents.
     */
    private int getMetricsCount() {
        return ovrMetric.METRIC_MAX_AGGREGATED
                + AppMetricsManager.getMetricsCount(mAppName);
    }

    /**
     * Sentinel queued by stopRecording to end the writer thread; it is never stored or written.
     */
    private class TerminateEvent extends HistoryRecordEvent {
        public TerminateEvent() {
            super(null);
        }

        @Override
        public void writeToSerializationBuffer(SerializationBuffer dest) {

        }
    }

    /**
     * needsEol starts a new row: the millisecond offset, then one empty field per metric, so the
     * text lands past the metric columns where loadEvents reads debug text. Newlines become spaces
     * to keep one row per line; commas are left as they are.
     */
    private void writeDebugEvent(BufferedWriter writer, DebugEvent debugEvent, boolean needsEol) throws IOException {
        if (needsEol) {
            writer.write("\n");
            writer.write(Long.toString(debugEvent.getTime().getTime() - getStartTime().getTime()));
            for (int i = 0; i < getMetricsCount(); ++i) {
                writer.write(",");
            }
        }
        writer.write(",");
        writer.write(debugEvent.getDebugString().replace('\n', ' '));
        writer.flush();
    }

    /**
     * Each row starts with a newline, so the header carries no line end and the file ends without
     * one. E.g. an event 1.5 s after start is written as 1500, followed by every stat from 0 to
     * getMetricsCount()-1.
     */
    private void writeDataEvent(BufferedWriter writer, DataEvent dataEvent) throws IOException {
        writer.write("\n");
        writer.write(Long.toString(dataEvent.getTime().getTime() - getStartTime().getTime()));
        for (int i = 0; i < getMetricsCount(); ++i) {
            writer.write(",");
            writer.write("" + dataEvent.getStat(i));
        }
        writer.flush();
    }


    /**
     * Drops leading events no newer than five minutes (300000 ms) before Clock.now(), always keeping
     * the newest one; assumes the list is time-ordered.
     */
    private void trimDataEvents() {
        long minEpochTime = Clock.now() - ShortTermDataRetentionPeriodMs;
        int minIndex = mDataEvents.size() - 1;
        for (int i = 0; i < mDataEvents.size(); ++i) {
            DataEvent evt = mDataEvents.get(i);
            if (evt.getTime().getTime() > minEpochTime) {
                minIndex = i;
                break;
            }
        }
        if (minIndex > 0) {
            mDataEvents.subList(0, minIndex).clear();
        }
    }

    /**
     * Same rule as trimDataEvents, for debug events.
     */
    private void trimDebugEvents() {
        long minEpochTime = Clock.now() - ShortTermDataRetentionPeriodMs;
        int minIndex = mDebugEvents.size() - 1;
        for (int i = 0; i < mDebugEvents.size(); ++i) {
            DebugEvent evt = mDebugEvents.get(i);
            if (evt.getTime().getTime() > minEpochTime) {
                minIndex = i;
                break;
            }
        }
        if (minIndex > 0) {
            mDebugEvents.subList(0, minIndex).clear();
        }
    }
}
