package com.lorletix.ovrmonitormetricsservice;

import com.lorletix.ovrmonitormetricsservice.bluetooth.Serializable;
import com.lorletix.ovrmonitormetricsservice.bluetooth.SerializationBuffer;

import java.util.Date;

public class DataEvent extends HistoryRecordEvent {

  private int[] mStats;
  private int mStatsCount;
  private void initialize(int statsCount) {
    mStatsCount = statsCount;
    mStats = new int[mStatsCount];
  }

  public int StatsCount() {
    return mStatsCount;
  }

  public float fps() {
    return mStats[25];
  }

  public int tear() {
    return mStats[34];
  }

  public int early() {
    return mStats[35];
  }

  public int stale() {
    return mStats[36];
  }

  public int vsync() {
    return mStats[22];
  }

  public int cpuLevel() {
    return mStats[17];
  }

  public int gpuLevel() {
    return mStats[18];
  }

  public int cpuUtilization() {
    return mStats[64];
  }

  public int gpuUtilization() {
    return mStats[73];
  }

  public float heatBattery() {
    return mStats[3];
  }

  public void setStat(int stat, int value) {
    // Pre-clamp value based on annotations
    int maxValue = stat < ovrMetric.METRIC_MAX_VALUE.length
        ? ovrMetric.METRIC_MAX_VALUE[stat]
        : value;

    int clampedValue = Math.min(value, maxValue);
    mStats[stat] = clampedValue;
  }

  public void setStatClamped(int stat, int value) {
    // Pre-clamp value based on annotations
    int minValue = 0;
    int clampedValue = stat < ovrMetric.METRIC_MAX_VALUE.length
      ? Math.max(minValue, Math.min(value, ovrMetric.METRIC_MAX_VALUE[stat]))
      : value;

    mStats[stat] = clampedValue;
  }

  public int getStat(int stat) {
    return mStatsCount <= stat ? 0 : mStats[stat];
  }

  public DataEvent(Date time, int statsCount) {
    super(time);
    initialize(statsCount);
  }

  public DataEvent(long time, int statsCount) {
    this(new Date(time), statsCount);
  }

  @Override
  public void writeToSerializationBuffer(SerializationBuffer dest) {
    dest.writeUnsignedLong(getTime().getTime());

    dest.writeInt(mStatsCount);
    for (int i = 0; i < mStatsCount; i++) {
      dest.writeUnsignedInt(getStat(i));
    }
  }

  public static final int SERIALIZATION_ID = 1;
  public static Serializable.Creator<DataEvent> CREATOR =
      new Serializable.Creator<DataEvent>() {
        @Override
        public DataEvent createFromSerializationBuffer(SerializationBuffer source) {
          long time = source.readUnsignedLong();
          int statsCount = source.readInt();
          DataEvent result = new DataEvent(time, statsCount);
          for (int i = 0; i < statsCount; i++) {
            result.setStat(i, source.readUnsignedInt());
          }
          return result;
        }

        @Override
        public DataEvent[] newArray(int size) {
          return new DataEvent[size];
        }
      };
}
