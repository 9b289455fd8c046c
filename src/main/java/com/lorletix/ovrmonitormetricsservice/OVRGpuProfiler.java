/*
 * Exposes a fixed set of GPU counters, each named by an index into GPU_METRIC_NAME and by one bit
 * of a 64-bit mask, and drives a native profiling library through an init, enable, start, update,
 * read and stop cycle. Callers pick metrics with setStatEnabled, and start then initializes
 * natively, registers each picked metric by name and starts tracking. update refreshes the native
 * values at most once per 900 ms, and getStat reads them by name. Lifecycle changes run under one
 * lock, and a generation counter bumped by stop cancels a restart that a failed update posted to
 * the background handler.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;

@SuppressLint("MissingSoLoaderLibrary")
public class OVRGpuProfiler {
  /**
   * Each id is both an index into GPU_METRIC_NAME and a bit position in mStatMask, so ids 0 to 50
   * all fit in one long.
   */
  public static final int Clocks_per_Second = 0;

  public static final int GPU_Percentage_Bus_Busy = 1;

  public static final int Percentage_Vertex_Fetch_Stall = 2;

  public static final int Percentage_Texture_Fetch_Stall = 3;

  public static final int L1_Texture_Cache_Miss_Per_Pixel = 4;

  public static final int Percentage_Texture_L1_Miss = 5;

  public static final int Percentage_Texture_L2_Miss = 6;

  public static final int Percentage_Stalled_on_System_Memory = 7;

  public static final int Percentage_Instructions_Cache_Miss = 8;

  public static final int Preclipped_Polygons_per_Second = 9;

  public static final int Percentage_Prims_Trivially_Rejected = 10;

  public static final int Percentage_Prims_Clipped = 11;

  public static final int Average_Vertices_per_Polygon = 12;

  public static final int Reused_Vertices_per_Second = 13;

  public static final int Average_Polygon_Area = 14;

  public static final int Percentage_Shaders_Busy = 15;

  public static final int Percentage_Shaders_Stalled = 16;

  public static final int Vertices_Shaded_per_Second = 17;

  public static final int Fragments_Shaded_per_Second = 18;

  public static final int Vertex_Instructions_per_Second = 19;

  public static final int Fragment_Instructions_per_Second = 20;

  public static final int Fragment_ALU_Instructions_per_Sec_Full = 21;

  public static final int Fragment_ALU_Instructions_per_Sec_Half = 22;

  public static final int Fragment_EFU_Instructions_per_Second = 23;

  public static final int Textures_per_Vertex = 24;

  public static final int Textures_per_Fragment = 25;

  public static final int ALU_per_Vertex = 26;

  public static final int ALU_per_Fragment = 27;

  public static final int EFU_per_Fragment = 28;

  public static final int EFU_per_Vertex = 29;

  public static final int Percentage_Time_Shading_Fragments = 30;

  public static final int Percentage_Time_Shading_Vertices = 31;

  public static final int Percentage_Time_Compute = 32;

  public static final int Percentage_Shader_ALU_Capacity_Utilized = 33;

  public static final int Percentage_Time_ALUs_Working = 34;

  public static final int Percentage_Time_EFUs_Working = 35;

  public static final int Percentage_Nearest_Filtered = 36;

  public static final int Percentage_Linear_Filtered = 37;

  public static final int Percentage_Anisotropic_Filtered = 38;

  public static final int Percentage_NonBase_Level_Textures = 39;

  public static final int Percentage_Texture_Pipes_Busy = 40;

  public static final int Read_Total_Bytes_per_sec = 41;

  public static final int Write_Total_Bytes_per_sec = 42;

  public static final int Texture_Memory_Read_BW_Bytes_per_Second = 43;

  public static final int Vertex_Memory_Read_Bytes_per_Second = 44;

  public static final int SP_Memory_Read_Bytes_per_Second = 45;

  public static final int Avg_Bytes_per_Fragment = 46;

  public static final int Avg_Bytes_per_Vertex = 47;

  public static final int Preemptions_per_second = 48;

  public static final int Avg_Preemption_Delay = 49;

  public static final int GPU_Frequency = 50;

  /**
   * Sentinel outside the 0 to GPU_METRIC_COUNT - 1 range of real ids.
   */
  public static final int GPU_METRIC_NONE = -1;

  /**
   * The native side enables and reads metrics by these strings, so each entry must sit at the
   * index of its id constant.
   */
  public static final String[] GPU_METRIC_NAME = new String[] {
    "Clocks / Second", "GPU % Bus Busy", "% Vertex Fetch Stall",
    "% Texture Fetch Stall", "L1 Texture Cache Miss Per Pixel",
    "% Texture L1 Miss", "% Texture L2 Miss", "% Stalled on System Memory",
    "% Instruction Cache Miss", "Pre-clipped Polygons/Second",
    "% Prims Trivially Rejected", "% Prims Clipped",
    "Average Vertices / Polygon", "Reused Vertices / Second",
    "Average Polygon Area", "% Shaders Busy", "% Shaders Stalled",
    "Vertices Shaded / Second", "Fragments Shaded / Second",
    "Vertex Instructions / Second", "Fragment Instructions / Second",
    "Fragment ALU Instructions / Sec (Full)",
    "Fragment ALU Instructions / Sec (Half)",
    "Fragment EFU Instructions / Second", "Textures / Vertex",
    "Textures / Fragment", "ALU / Vertex", "ALU / Fragment", "EFU / Fragment",
    "EFU / Vertex", "% Time Shading Fragments", "% Time Shading Vertices",
    "% Time Compute", "% Shader ALU Capacity Utilized", "% Time ALUs Working",
    "% Time EFUs Working", "% Nearest Filtered", "% Linear Filtered",
    "% Anisotropic Filtered", "% Non-Base Level Textures",
    "% Texture Pipes Busy", "Read Total (Bytes/sec)",
    "Write Total (Bytes/sec)", "Texture Memory Read BW (Bytes/Second)",
    "Vertex Memory Read (Bytes/Second)", "SP Memory Read (Bytes/Second)",
    "Avg Bytes / Fragment", "Avg Bytes / Vertex", "Preemptions / second",
    "Avg Preemption Delay", "GPU Frequency",
  };

  public static final int GPU_METRIC_COUNT = 51;

  private static final Object sLifecycleLock = new Object();

  /**
   * Bit i set means metric i is wanted; volatile so isStatEnabled can read it without taking the
   * lock.
   */
  private static volatile long mStatMask;

  private static boolean mInitialized;

  private static volatile Handler sBackgroundHandler;

  /**
   * Set only from startTracking's result and cleared by stop or a failed update; update reads it
   * without the lock.
   */
  private static volatile boolean mIsTracking;

  /**
   * Incremented by every stop, so a restart captured before the stop sees a changed value and does
   * nothing.
   */
  private static volatile int sGeneration = 0;

  private static long MINIMUM_UPDATE_INTERVAL_MS = 900;

  /**
   * Starts at 0, so the first update after class load always passes the throttle.
   */
  private static long mLastUpdateTime;

  static {
    // Fails class loading if the name table and the count ever disagree in length.
    if (GPU_METRIC_COUNT != GPU_METRIC_NAME.length) {
      throw new AssertionError("!!FAILED ASSERTION!! -- Expected " + GPU_METRIC_COUNT + " GPU metric names, actually got " + GPU_METRIC_NAME.length + " instead.");
    }
    if (BuildConfig.FLAVOR.equals("internal")) {
      System.loadLibrary("native-lib-internal");
    } else {
      System.loadLibrary("native-lib");
    }
  }

  /**
   * Caches only success: if settings report no profiler stats or init returns false, mInitialized
   * stays false and the next start tries again; callers hold sLifecycleLock.
   */
  private static boolean ensureInitialized() {
    if (mInitialized) {
      return true;
    }
    if (!DeviceManager.getLocal().getSettings().areGpuProfilerStatsAvailable()) {
      return false;
    }
    mInitialized = init();
    return mInitialized;
  }

  public static void setBackgroundHandler(Handler handler) {
    sBackgroundHandler = handler;
  }

  /**
   * Returns early when the bit already matches. Enabling metric 3 sets bit 0b1000 and, if tracking
   * is running, registers just that name and calls startTracking again with its result ignored;
   * disabling clears the bit and, if running, does a full stop and start so that only the
   * remaining bits are registered.
   */
  public static void setStatEnabled(final int metric, final boolean enabled) {
    synchronized (sLifecycleLock) {
      if (((mStatMask & (1L << metric)) != 0) == enabled) {
        return;
      }
      if (enabled) {
        mStatMask |= (1L << metric);
        if (mIsTracking) {
          enableTrackingMetric(GPU_METRIC_NAME[metric]);
          startTracking();
        }
      } else {
        mStatMask &= ~(1L << metric);
        if (mIsTracking) {
          stop();
          start();
        }
      }
    }
  }

  /**
   * Does nothing if already tracking or if native init is unavailable; otherwise registers every
   * metric whose bit is set before starting.
   */
  public static void start() {
    synchronized (sLifecycleLock) {
      if (mIsTracking) {
        return;
      }
      if (!ensureInitialized()) {
        return;
      }
      for (int i = 0; i < GPU_METRIC_COUNT; i += 1) {
        if ((mStatMask & (1L << i)) != 0) {
          enableTrackingMetric(GPU_METRIC_NAME[i]);
        }
      }
      // If startTracking fails, native state stays initialized but mIsTracking stays false, so a
      // later start retries without calling init.
      mIsTracking = startTracking();
    }
  }

  /**
   * Runs even when nothing was started; the generation bump comes first so any pending restart is
   * cancelled, and clearing mInitialized forces init to run again on the next start.
   */
  public static void stop() {
    synchronized (sLifecycleLock) {
      sGeneration += 1;
      stopTracking();
      mIsTracking = false;
      destroy();
      mInitialized = false;
    }
  }

  /**
   * Runs without the lock. With mLastUpdateTime 1000, a call at 1800 returns early (1800 < 1900),
   * while a call at 1900 runs and records 1900.
   */
  public static void update() {
    if (!mIsTracking) {
      return;
    }
    long currentTime = Clock.now();
    if (currentTime >= (mLastUpdateTime + MINIMUM_UPDATE_INTERVAL_MS)) {
      mLastUpdateTime = currentTime;
    } else {
      return;
    }
    // Tracking is marked off at once so further updates return early until the restart; with no
    // background handler set, it stays off until start is called.
    if (!updateMetrics()) {
      mIsTracking = false;
      final int generation = sGeneration;
      final Handler backgroundHandler = sBackgroundHandler;
      if (backgroundHandler != null) {
        // Restart tracking unless a stop() has happened in the meantime
        backgroundHandler.post(() -> {
          synchronized (sLifecycleLock) {
            // Compared under the lock so that a stop between the post and this run, which changes
            // sGeneration, cancels the restart.
            if (sGeneration == generation) {
              stop();
              start();
            }
          }
        });
      }
    }
  }

  public static boolean isRunning() {
    return mIsTracking;
  }

  public static boolean isStatEnabled(final int metric) {
    return ((mStatMask & (1L << metric)) != 0);
  }

  /**
   * Returns the value the native side held after the last successful updateMetrics for that metric
   * name.
   */
  public static double getStat(final int metric) {
    return getMetric(GPU_METRIC_NAME[metric]);
  }

  /**
   * Native entry points backed by the library loaded in the static block; each takes a metric by
   * its name string.
   */
  private static native boolean init();

  private static native void enableTrackingMetric(String metricName);

  private static native void disableTrackingMetric(String metricName);

  private static native boolean startTracking();

  private static native void stopTracking();

  private static native double getMetric(String metricName);

  private static native boolean updateMetrics();

  private static native void destroy();
}
