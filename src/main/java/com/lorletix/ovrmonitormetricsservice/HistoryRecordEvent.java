/*
 * Base type for timestamped history events: each event keeps the time it was given at
 * construction, and subclasses must write themselves into a serialization buffer.
 */
package com.lorletix.ovrmonitormetricsservice;

import com.lorletix.ovrmonitormetricsservice.bluetooth.Serializable;
import com.lorletix.ovrmonitormetricsservice.bluetooth.SerializationBuffer;

import java.util.Date;

public abstract class HistoryRecordEvent implements Serializable {
    private final Date mTime;

    public Date getTime() {
        return mTime;
    }

    /**
     * The time is stored unchecked, and the terminate marker used while recording passes null.
     */
    public HistoryRecordEvent(Date time) {
        mTime = time;
    }

    public abstract void writeToSerializationBuffer(SerializationBuffer dest);
}
