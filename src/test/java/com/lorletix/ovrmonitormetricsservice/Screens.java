/*
 * Helpers shared by the MainActivity tests. start builds the activity with the storage permission
 * granted, and idle runs the main looper's queued tasks. waitFor polls a condition while idling,
 * and writeCsv lays down a record file in the metrics log folder for the activity to list.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Helpers for the tests of MainActivity's screens. */
final class Screens {
  private Screens() {}

  /** Starts MainActivity with the storage permission that it asks for granted. */
  static ActivityController<MainActivity> start() {
    // The permission is granted before setup so that the activity finds it when it starts.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    return controller;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, while background work goes on. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls at most 500 times with 10 ms sleeps, about five seconds, and returns quietly on
    // timeout; the caller's own assertions then report the failure.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
  }

  /**
   * Writes a CSV record in the metrics folder, as the app writes them, with a row a second; each
   * row gives FPS, CPU and GPU level, CPU and GPU utilization, tears and stale frames.
   */
  static File writeCsv(String app, String date, int[]... rows) throws IOException {
    // rows[i][k] is stored under stats[k], so each row must follow this order; every other metric
    // is written as 0.
    int[] stats = {ovrMetric.METRIC_AVERAGE_FRAME_RATE, ovrMetric.METRIC_CPU_LEVEL,
        ovrMetric.METRIC_GPU_LEVEL, ovrMetric.METRIC_CPU_UTILIZATION, ovrMetric.METRIC_GPU_UTILIZATION,
        ovrMetric.METRIC_SCREEN_TEAR_COUNT, ovrMetric.METRIC_STALE_FRAME_COUNT};
    File csv = new File(MetricAggregator.getMetricLogFolder(), app + "-" + date + ".csv");
    csv.getParentFile().mkdirs();
    try (FileWriter writer = new FileWriter(csv)) {
      // The header is "Time Stamp" followed by every metric name in index order, so metric id sits
      // in column 1 + id.
      writer.write("Time Stamp," + String.join(",", ovrMetric.METRIC_NAME));
      for (int i = 0; i < rows.length; i++) {
        int[] values = new int[ovrMetric.METRIC_MAX_AGGREGATED];
        for (int column = 0; column < stats.length; column++) {
          values[stats[column]] = rows[i][column];
        }
        // Time stamps run 1000, 2000 and so on, a row a second starting at 1000.
        writer.write("\n" + (i + 1) * 1000);
        for (int value : values) {
          writer.write("," + value);
        }
      }
    }
    return csv;
  }
}
