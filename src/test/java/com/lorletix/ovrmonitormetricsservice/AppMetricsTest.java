/*
 * Follows two app-defined metrics from their definition through to the stored event, the overlay
 * size, the CSV record and the options screen. The test defines them, sends built-in and app
 * values, and checks the new stats sit right after the built-in ones. It then shows that hiding
 * app stats shrinks the overlay and that an update with a non-integer value is dropped without
 * stopping the service.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppMetricsTest {
  private static final String APP = "com.example.game";

  @Test
  public void definedAppMetricsReachEventsOverlayCsvAndOptions() throws Exception {
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    // Recording must be on for the app to get an active record whose CSV is read at the end.
    settings.enableRecordingMetrics(true);
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();
    // Group is optional: the second metric has none and is still accepted.
    assertTrue(service.defineAppMetrics(APP, "{\"Metrics\":["
        + "{\"Name\":\"enemies\",\"DisplayName\":\"Enemies\",\"Group\":\"World\",\"RangeMin\":0,\"RangeMax\":50},"
        + "{\"Name\":\"draws\",\"DisplayName\":\"Draw calls\",\"RangeMin\":0,\"RangeMax\":900}]}"));
    // The returned time is the base for later updates, each given a later timestamp.
    long time = ServiceHelper.send(service, APP, "{\"average_frame_rate\":72}");
    // Checked in the event built after the following updateMetrics2 packet, once queued work has
    // run.
    assertTrue(service.updateAppMetrics(APP, time + 100, "{\"enemies\":12,\"draws\":340}"));
    service.updateMetrics2(APP, time + 200, "{\"average_frame_rate\":71}");
    ServiceHelper.idle();

    DataEvent event = DeviceManager.get().getLastEvent(APP);
    // Two app metrics lengthen the event by two stats after the built-in ones, in definition
    // order: enemies at METRIC_MAX_AGGREGATED, draws one after it.
    assertEquals(ovrMetric.METRIC_MAX_AGGREGATED + 2, event.StatsCount());
    assertEquals(12, event.getStat(ovrMetric.METRIC_MAX_AGGREGATED));
    assertEquals(340, event.getStat(ovrMetric.METRIC_MAX_AGGREGATED + 1));

    // They show on the overlay unless hidden.
    PerfDebugOverlay overlay = settings.getPerfDebugOverlay();
    // Texture height serves as the measure of how much the overlay draws.
    int shown = overlay.GetTextureDimensions().y;
    settings.hideAppStatsAndGraphs(true);
    assertTrue(overlay.GetTextureDimensions().y < shown);
    // Restored so the options screen later in the test sees the app stats.
    settings.hideAppStatsAndGraphs(false);

    // An update with a value that is not an integer is dropped, and the service goes on.
    service.updateAppMetrics(APP, time + 300, "{\"enemies\":1.5}");
    service.updateMetrics2(APP, time + 400, "{\"average_frame_rate\":70}");
    ServiceHelper.idle();
    // Still 12: the 1.5 update was dropped and the following packet carried the earlier value.
    assertEquals(12, DeviceManager.get().getLastEvent(APP).getStat(ovrMetric.METRIC_MAX_AGGREGATED));

    // Fetched before onAppConnected, after which its file is read in full.
    HistoryRecord record = MetricAggregator.getActiveRecord(APP);
    service.onAppConnected(APP, null);
    List<String> csv = Files.readAllLines(Paths.get(record.getPath()));
    // The two app metric names are appended after the last built-in column.
    assertTrue(csv.get(0).endsWith(",phase_sync_wait_time_microseconds,enemies,draws"));
    // The last row holds the kept values, so the dropped update wrote nothing else.
    assertTrue(csv.get(csv.size() - 1).endsWith(",12,340"));

    // The options list them, under their group, for the monitored app.
    MainActivity activity = Screens.start().get();
    shadowOf(activity).clickMenuItem(R.id.options);
    Screens.idle();
    RecyclerView visibleList = activity.findViewById(R.id.statOptionVisibleList);
    MainActivity.StatOptionAdapter visibleStats = (MainActivity.StatOptionAdapter) visibleList.getAdapter();
    // Enemies and draws take the first two rows, in the order they were defined.
    assertEquals(0, visibleStats.getRowPositionForStat(ovrMetric.METRIC_MAX_AGGREGATED));
    assertEquals(1, visibleStats.getRowPositionForStat(ovrMetric.METRIC_MAX_AGGREGATED + 1));
  }
}
