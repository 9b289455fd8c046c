package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MetricRecordingTest {
  private static final String APP = "com.example.game";

  @Test
  public void everyMetricIsStoredAtItsIdAndReloadsFromTheCsv() throws Exception {
    DeviceManager.get().getSettings().enableRecordingMetrics(true);
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();
    JSONObject packet = new JSONObject();
    for (int stat = 0; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
      packet.put(ovrMetric.METRIC_NAME[stat], Math.min(stat + 1, ovrMetric.METRIC_MAX_VALUE[stat]));
    }
    ServiceHelper.send(service, APP, packet.toString());

    DataEvent stored = DeviceManager.get().getLastEvent(APP);
    JSONObject latest = new JSONObject(service.getLatestEventJson(APP));
    for (int stat = 0; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
      int expected = packet.getInt(ovrMetric.METRIC_NAME[stat]);
      if (stat == ovrMetric.METRIC_VRSHELL_AND_GUARDIAN_GPU_TIME_MICROSECONDS) {
        expected = packet.getInt("guardian_gpu_time_microseconds");
      } else if (stat == ovrMetric.METRIC_RENDER_SCALE) {
        // The eye buffer height, 49, rounds up to 63 rows of the 1760 recommended.
        expected = 3;
      }
      assertEquals(ovrMetric.METRIC_NAME[stat], expected, stored.getStat(stat));
      assertEquals(ovrMetric.METRIC_NAME[stat], expected, latest.getInt(ovrMetric.METRIC_NAME[stat]));
    }

    service.onAppConnected(APP, null);
    File[] csvs = new File(MetricAggregator.getMetricLogFolder()).listFiles();
    assertEquals(1, csvs.length);
    HistoryRecord reloaded = MetricAggregator.loadRecord(csvs[0].getPath());
    assertNotNull(reloaded);
    DataEvent loaded = reloaded.getLastDataEvent();
    for (int stat = 0; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
      assertEquals(ovrMetric.METRIC_NAME[stat], stored.getStat(stat), loaded.getStat(stat));
    }
  }

  @Test
  public void derivedStatsAndUtilizationUseTheirOwnIds() throws Exception {
    ServiceHelper.send(ServiceHelper.bind(), APP, "{\"app_private_dirty_MB\":100,\"app_private_clean_MB\":20,"
        + "\"eye_buffer_height\":1220,\"cpu_utilization_percentage\":55,\"gpu_utilization_percentage\":80,"
        + "\"temporal_dimming_gain\":7,\"app_rss_MB\":300}");

    DataEvent event = DeviceManager.get().getLastEvent(APP);
    assertEquals(120, event.getStat(ovrMetric.METRIC_APPLICATION_USS_MB));
    assertEquals(300, event.getStat(ovrMetric.METRIC_APPLICATION_RSS_MB));
    // (1216 + 15) rows of the 1760 recommended: 69 %.
    assertEquals(69, event.getStat(ovrMetric.METRIC_RENDER_SCALE));
    assertEquals(0, event.getStat(ovrMetric.METRIC_VRSHELL_AND_GUARDIAN_GPU_TIME_MICROSECONDS));
    assertEquals(55, event.cpuUtilization());
    assertEquals(80, event.gpuUtilization());
  }
}
