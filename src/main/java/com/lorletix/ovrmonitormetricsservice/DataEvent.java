/*
 * A timestamped record holding a fixed-size array of integer stats indexed by ovrMetric constants,
 * with named getters for built-in metrics and two clamping setters. The count is fixed at
 * construction. Serialization writes the time, the count and then each stat, and CREATOR reads
 * them back in the same order through setStat.
 */
package com.lorletix.ovrmonitormetricsservice;

import com.lorletix.ovrmonitormetricsservice.bluetooth.Serializable;
import com.lorletix.ovrmonitormetricsservice.bluetooth.SerializationBuffer;

import java.util.Date;

public class DataEvent extends HistoryRecordEvent {

  /**
   * Sized once by initialize. Indices from METRIC_MAX_AGGREGATED up hold app-defined metrics
   * written by AppMetricsManager.getMetrics.
   */
  private int[] mStats;
  private int mStatsCount;
  private void initialize(int statsCount) {
    mStatsCount = statsCount;
    mStats = new int[mStatsCount];
  }

  public int StatsCount() {
    return mStatsCount;
  }

  /**
   * The stat is stored as an int and only widened to float here.
   */
  public float fps() {
    return mStats[ovrMetric.METRIC_AVERAGE_FRAME_RATE];
  }

  public int tear() {
    return mStats[ovrMetric.METRIC_SCREEN_TEAR_COUNT];
  }

  public int early() {
    return mStats[ovrMetric.METRIC_EARLY_FRAME_COUNT];
  }

  public int stale() {
    return mStats[ovrMetric.METRIC_STALE_FRAME_COUNT];
  }

  public int vsync() {
    return mStats[ovrMetric.METRIC_SWAP_INTERVAL];
  }

  public int cpuLevel() {
    return mStats[ovrMetric.METRIC_CPU_LEVEL];
  }

  public int gpuLevel() {
    return mStats[ovrMetric.METRIC_GPU_LEVEL];
  }

  public int cpuUtilization() {
    return mStats[ovrMetric.METRIC_CPU_UTILIZATION];
  }

  public int gpuUtilization() {
    return mStats[ovrMetric.METRIC_GPU_UTILIZATION];
  }

  public float heatBattery() {
    return mStats[ovrMetric.METRIC_BATTERY_TEMPERATURE_CELCIUS];
  }

  /**
   * Only caps from above, and only for indices inside METRIC_MAX_VALUE; indices past that table
   * store the value unchanged. Negative values pass through, and an index at or beyond the stats
   * count throws ArrayIndexOutOfBoundsException.
   */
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
    // Bounds the value to 0..max for indexed stats. Example with max 100: -5 becomes 0 and 250
    // becomes 100.
    int clampedValue = stat < ovrMetric.METRIC_MAX_VALUE.length
      ? Math.max(minValue, Math.min(value, ovrMetric.METRIC_MAX_VALUE[stat]))
      : value;

    mStats[stat] = clampedValue;
  }

  public int getStat(int stat) {
    // Indices at or past the count read as 0 instead of throwing, though a negative index still
    // throws.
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
    // Field order must match CREATOR: time, count, then the stats.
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
            // Values pass through setStat again, so on reading they are re-capped against
            // METRIC_MAX_VALUE.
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
