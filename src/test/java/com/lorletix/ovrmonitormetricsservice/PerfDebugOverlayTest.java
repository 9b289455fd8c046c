/*
 * Checks PerfDebugOverlay by taking the displayed part of its texture after each change and
 * comparing the results. The array's length is the texture width times the displayed height, so a
 * longer array means more rows. The tests share the overlay held by the local settings and app
 * metrics defined through AppMetricsManager. A settings change is expected to show in the next
 * UpdateTexture call without a fresh Update.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PerfDebugOverlayTest {
  private static final String APP = "com.example.game";

  /** The displayed part of the texture that UpdateTexture hands over. */
  private static int[] texture(PerfDebugOverlay overlay) {
    int[][] displayed = new int[1][];
    // The callback gets the whole buffer, the row stride textureWidth and the displayed height.
    // Copying textureWidth * height values keeps only the shown rows, so arrays of different
    // heights differ in length. The one-slot array lets the lambda hand its copy back, which
    // assumes the callback runs before UpdateTexture returns.
    overlay.UpdateTexture((texture, textureWidth, textureHeight, width, height, count) -> {
      displayed[0] = Arrays.copyOf(texture, textureWidth * height);
    });
    return displayed[0];
  }

  private static DataEvent event(long time, int appMetricCount) {
    // The event has room for the aggregated metrics plus appMetricCount app-defined values; frame
    // rate 72 and CPU level 3 give a stat and a graph something to draw.
    DataEvent event = new DataEvent(time, ovrMetric.METRIC_MAX_AGGREGATED + appMetricCount);
    event.setStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE, 72);
    event.setStat(ovrMetric.METRIC_CPU_LEVEL, 3);
    return event;
  }

  @Test
  public void updatesStatsGraphsPresetsAndHiddenAppStatsChangeTheTexture() {
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    PerfDebugOverlay overlay = settings.getPerfDebugOverlay();
    // Defines two app metrics for APP, matching the two extra slots that event(2000, 2) reserves.
    AppMetricsManager.defineMetrics(APP, "{\"Metrics\":["
        + "{\"Name\":\"enemies\",\"DisplayName\":\"Enemies\",\"RangeMin\":0,\"RangeMax\":50},"
        + "{\"Name\":\"draws\",\"DisplayName\":\"Draw calls\",\"RangeMin\":0,\"RangeMax\":900}]}");
    HistoryRecord record = new HistoryRecord(new Date(1000), null, APP, null, "unused.csv");
    DataEvent event = event(2000, 2);
    record.addEvent(event);

    // Before any Update the overlay has no app name, and Update is expected to add at least the
    // app's line.
    int[] empty = texture(overlay);
    assertNull(overlay.GetAppName());
    overlay.Update(record, event);
    int[] updated = texture(overlay);
    assertEquals(APP, overlay.GetAppName());
    assertTrue(updated.length > empty.length);

    settings.enableStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE, true);
    int[] stat = texture(overlay);
    assertTrue(stat.length > updated.length);

    settings.enableGraph(ovrMetric.METRIC_CPU_LEVEL, true);
    int[] graph = texture(overlay);
    assertTrue(graph.length > stat.length);

    // A preset changes what is drawn but not necessarily the height, so only the content is
    // compared.
    PerfDebugOverlayPreset.PRESET_BASIC.apply();
    int[] preset = texture(overlay);
    assertFalse(Arrays.equals(graph, preset));

    // Hiding app stats and graphs removes rows, so the displayed texture gets shorter.
    settings.hideAppStatsAndGraphs(true);
    int[] hidden = texture(overlay);
    assertTrue(hidden.length < preset.length);
  }

  @Test
  public void builtInStatsSortInIdOrderAndAppMetricsAfterThem() {
    AppMetricsManager.defineMetrics(APP, "{\"Metrics\":["
        + "{\"Name\":\"enemies\",\"DisplayName\":\"Enemies\",\"RangeMin\":0,\"RangeMax\":50},"
        + "{\"Name\":\"draws\",\"DisplayName\":\"Draw calls\",\"RangeMin\":0,\"RangeMax\":900}]}");
    // Default priorities follow metric ids for both stats and graphs, e.g. metric 4 sorts before
    // metric 5.
    for (int stat = 1; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
      assertTrue(PerfDebugOverlay.GetDefaultStatSortPriority(stat - 1)
          < PerfDebugOverlay.GetDefaultStatSortPriority(stat));
      assertTrue(PerfDebugOverlay.GetDefaultGraphSortPriority(stat - 1)
          < PerfDebugOverlay.GetDefaultGraphSortPriority(stat));
    }
    int lastBuiltIn = PerfDebugOverlay.GetDefaultStatSortPriority(ovrMetric.METRIC_MAX_AGGREGATED - 1);
    // App metrics sort after every built-in metric, in the order they were defined: enemies before
    // draws.
    assertTrue(PerfDebugOverlay.GetDefaultStatSortPriority(APP, "enemies") > lastBuiltIn);
    assertTrue(PerfDebugOverlay.GetDefaultStatSortPriority(APP, "draws")
        > PerfDebugOverlay.GetDefaultStatSortPriority(APP, "enemies"));
    assertTrue(PerfDebugOverlay.GetDefaultGraphSortPriority(APP, "enemies") > lastBuiltIn);
  }

  @Test
  public void multiAppModeAddsARowPerApp() {
    PerfDebugOverlay overlay = DeviceManager.get().getSettings().getPerfDebugOverlay();
    String[] apps = {"com.example.a", "com.example.b", "com.example.c"};
    for (String app : apps) {
      // Three apps seen with an activity switch multi-app mode on before any event arrives.
      MultiAppManager.update(app, "Main", Clock.now());
    }
    assertTrue(MultiAppManager.multiAppMode());

    int[] before = texture(overlay);
    for (String app : apps) {
      // Each app's first event adds its row, so the texture grows once per app.
      DeviceManager.get().addEvent(app, "Main", event(Clock.now(), 0));
      int[] after = texture(overlay);
      assertTrue(after.length > before.length);
      before = after;
    }
  }
}
