/*
 * Checks that metrics are stored at their own ids and survive the CSV, and that the record list
 * and an unreadable file outlast new recordings. The first test sends every built-in metric and
 * compares the stored event, the latest-event JSON and a reload from the written CSV. The second
 * checks that a list iterator still works after a new record is added, and that an unreadable file
 * is kept as a ".bak" copy. The third checks metrics derived from other values and the utilization
 * accessors.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class MetricRecordingTest {
  private static final String APP = "com.example.game";

  @Test
  public void everyMetricIsStoredAtItsIdAndReloadsFromTheCsv() throws Exception {
    DeviceManager.get().getSettings().enableRecordingMetrics(true);
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();
    JSONObject packet = new JSONObject();
    for (int stat = 0; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
      // Stat n gets n + 1, capped at its METRIC_MAX_VALUE, so every value is distinct where the
      // cap allows and within range.
      packet.put(ovrMetric.METRIC_NAME[stat], Math.min(stat + 1, ovrMetric.METRIC_MAX_VALUE[stat]));
    }
    ServiceHelper.send(service, APP, packet.toString());

    DataEvent stored = DeviceManager.get().getLastEvent(APP);
    JSONObject latest = new JSONObject(service.getLatestEventJson(APP));
    for (int stat = 0; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
      int expected = packet.getInt(ovrMetric.METRIC_NAME[stat]);
      if (stat == ovrMetric.METRIC_VRSHELL_AND_GUARDIAN_GPU_TIME_MICROSECONDS) {
        // This stat takes the packet's guardian_gpu_time_microseconds value instead of the value
        // under its own name.
        expected = packet.getInt("guardian_gpu_time_microseconds");
      } else if (stat == ovrMetric.METRIC_RENDER_SCALE) {
        // The eye buffer height, 49, rounds up to 63 rows of the 1760 recommended.
        expected = 3;
      }
      // The stored event and the JSON from getLatestEventJson must both match.
      assertEquals(ovrMetric.METRIC_NAME[stat], expected, stored.getStat(stat));
      assertEquals(ovrMetric.METRIC_NAME[stat], expected, latest.getInt(ovrMetric.METRIC_NAME[stat]));
    }

    service.onAppConnected(APP, null);
    // Recording produced exactly one CSV in the log folder.
    File[] csvs = new File(MetricAggregator.getMetricLogFolder()).listFiles();
    assertEquals(1, csvs.length);
    // Reloading from the file must give back every stored value.
    HistoryRecord reloaded = MetricAggregator.loadRecord(csvs[0].getPath());
    assertNotNull(reloaded);
    DataEvent loaded = reloaded.getLastDataEvent();
    for (int stat = 0; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
      assertEquals(ovrMetric.METRIC_NAME[stat], stored.getStat(stat), loaded.getStat(stat));
    }
  }

  @Test
  public void theRecordListAndAnUnreadableFileOutlastNewRecords() throws Exception {
    Screens.writeCsv("com.example.a", "20250101_100000", new int[] {72, 2, 3, 0, 0, 0, 0});
    Screens.writeCsv("com.example.b", "20250102_100000", new int[] {72, 2, 3, 0, 0, 0, 0});
    // The iterator is taken and advanced once before a new recording starts.
    Iterator<HistoryRecord> listed = MetricAggregator.getRecords().iterator();
    listed.next();
    DeviceManager.get().getSettings().enableRecordingMetrics(true);
    ServiceHelper.send(ServiceHelper.bind(), APP, "{\"average_frame_rate\":72}");
    // The second next must still succeed after the send has added a record.
    assertNotNull(listed.next());

    // A recording that starts on its file, in the second that names it, keeps a file that it
    // can't read.
    while (Clock.now() % 1000 > 500) {
      Thread.sleep(10);
    }
    Date now = new Date();
    File unreadable = Screens.writeCsv("com.example.c", HistoryRecord.DateFormatNew.format(now),
        new int[] {72, 2, 3, 0, 0, 0, 0});
    // The appended row holds a non-integer value, so the file can no longer be read as a record.
    Files.write(unreadable.toPath(), "\n2000,7.5".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    // The record is pointed at the unreadable file.
    HistoryRecord record = new HistoryRecord(now, null, "com.example.c", null, unreadable.getPath());
    record.startRecording();
    record.stopRecording();
    // The record keeps its path.
    assertEquals(unreadable.getPath(), record.getPath());
    // The old content, appended row included, is preserved in the ".bak" copy.
    assertTrue(new String(Files.readAllBytes(Paths.get(unreadable.getPath() + ".bak")),
        StandardCharsets.UTF_8).endsWith("\n2000,7.5"));
  }

  @Test
  public void derivedStatsAndUtilizationUseTheirOwnIds() throws Exception {
    ServiceHelper.send(ServiceHelper.bind(), APP, "{\"app_private_dirty_MB\":100,\"app_private_clean_MB\":20,"
        + "\"eye_buffer_height\":1220,\"cpu_utilization_percentage\":55,\"gpu_utilization_percentage\":80,"
        + "\"temporal_dimming_gain\":7,\"app_rss_MB\":300}");

    DataEvent event = DeviceManager.get().getLastEvent(APP);
    // USS is private dirty plus private clean: 100 + 20 = 120.
    assertEquals(120, event.getStat(ovrMetric.METRIC_APPLICATION_USS_MB));
    assertEquals(300, event.getStat(ovrMetric.METRIC_APPLICATION_RSS_MB));
    // (1216 + 15) rows of the 1760 recommended: 69 %.
    assertEquals(69, event.getStat(ovrMetric.METRIC_RENDER_SCALE));
    // Zero because the packet carries no guardian_gpu_time_microseconds value.
    assertEquals(0, event.getStat(ovrMetric.METRIC_VRSHELL_AND_GUARDIAN_GPU_TIME_MICROSECONDS));
    // Utilization is read through its own accessors rather than getStat.
    assertEquals(55, event.cpuUtilization());
    assertEquals(80, event.gpuUtilization());
  }
}
