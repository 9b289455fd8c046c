/*
 * A timestamped debug text record, flagged as transient or not. It serializes as the time, the
 * transient flag, the byte length and then the string's bytes, and CREATOR reads the same layout
 * back.
 */
package com.lorletix.ovrmonitormetricsservice;

import com.lorletix.ovrmonitormetricsservice.bluetooth.Serializable;
import com.lorletix.ovrmonitormetricsservice.bluetooth.SerializationBuffer;

import java.util.Date;

public class DebugEvent extends HistoryRecordEvent {
  private final String mDebugString;
  private final boolean mIsTransient;

  public String getDebugString() {
    return mDebugString;
  }

  public boolean isTransient() {
    return mIsTransient;
  }

  public DebugEvent(Date time, String debugString, boolean isTransient) {
    super(time);
    mDebugString = debugString;
    mIsTransient = isTransient;
  }

  public DebugEvent(long time, String debugString, boolean isTransient) {
    this(new Date(time), debugString, isTransient);
  }

  @Override
  public void writeToSerializationBuffer(SerializationBuffer dest) {
    dest.writeUnsignedLong(getTime().getTime());
    dest.writeBoolean(isTransient());
    // getBytes here and new String in CREATOR both use the platform default charset, so writer and
    // reader must share it. The length written counts bytes, not characters.
    byte[] utf8Array = mDebugString.getBytes();
    dest.writeUnsignedInt(utf8Array.length);
    dest.writeBytes(utf8Array, 0, utf8Array.length);
  }

  /**
   * Differs from DataEvent's id of 1.
   */
  public static final int SERIALIZATION_ID = 2;
  public static Serializable.Creator<DebugEvent> CREATOR =
      new Serializable.Creator<DebugEvent>() {
        @Override
        public DebugEvent createFromSerializationBuffer(SerializationBuffer source) {
          long time = source.readUnsignedLong();
          boolean isTransient = source.readBoolean();
          // The byte count comes before the bytes, so the reader knows exactly how much to
          // consume.
          int debugStringLength = source.readUnsignedInt();
          byte[] debugStringByteArray = source.readBytes(debugStringLength);
          String debugString = new String(debugStringByteArray);
          return new DebugEvent(time, debugString, isTransient);
        }

        @Override
        public DebugEvent[] newArray(int size) {
          return new DebugEvent[size];
        }
      };
}
