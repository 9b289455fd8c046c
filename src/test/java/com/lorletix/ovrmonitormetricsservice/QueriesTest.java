/*
 * Binds the service and checks its query calls. Before any packet, both JSON queries give an empty
 * object; after ServiceHelper.send, they answer from the app's latest event. getLatestEventJson
 * gives the time plus one key per aggregated metric. getUnifiedSnapshot adds underscore-prefixed
 * fields on the clock, the monitored app and the service's state.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueriesTest {
  private static final String APP = "com.example.game";

  @Test
  public void queriesAnswerFromTheAppsLatestEvent() throws Exception {
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();
    assertEquals(OVRMonitorMetricsServiceBase.INTERFACE_VERSION, service.getAidlServiceVersion());
    assertEquals("{}", service.getLatestEventJson(APP));
    assertEquals("{}", service.getUnifiedSnapshot(APP));

    long time = ServiceHelper.send(service, APP,
        "{\"average_frame_rate\":72,\"phase_sync_wait_time_microseconds\":250}");
    JSONObject latest = new JSONObject(service.getLatestEventJson(APP));
    assertEquals(time, latest.getLong("time"));
    assertEquals(72, latest.getInt("average_frame_rate"));
    assertEquals(250, latest.getInt("phase_sync_wait_time_microseconds"));
    // One key per aggregated metric plus "time", so metrics missing from the packet still appear,
    // e.g. with N aggregated metrics the object has N + 1 keys.
    assertEquals(1 + ovrMetric.METRIC_MAX_AGGREGATED, latest.length());

    JSONObject snapshot = new JSONObject(service.getUnifiedSnapshot(APP));
    assertEquals("BOOTTIME", snapshot.getString("_clockDomain"));
    // timestamp is the elapsed-realtime clock in seconds, matching the BOOTTIME domain, to within
    // a second; _timestamp keeps the packet's own time.
    assertEquals(SystemClock.elapsedRealtimeNanos() / 1e9, snapshot.getDouble("timestamp"), 1.0);
    assertEquals(time, snapshot.getLong("_timestamp"));
    assertEquals(APP, snapshot.getString("_monitoredApp"));
    assertFalse(snapshot.getBoolean("_gpuProfilerEnabled"));
    assertTrue(snapshot.getBoolean("_dataServiceActive"));
    assertEquals(35, snapshot.getInt("_serviceVersion"));
    assertEquals(250, snapshot.getInt("phase_sync_wait_time_microseconds"));
  }
}
