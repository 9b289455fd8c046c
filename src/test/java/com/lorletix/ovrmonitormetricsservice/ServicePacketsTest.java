/*
 * Checks how the bound service handles metric packets. It covers which app becomes the monitored
 * one, how a packet becomes a DataEvent, and how events join a session record and its CSV. It also
 * checks which callers and packets are refused. The tests share the local settings and static
 * state in OVRMonitorMetricsServiceBase, DeviceManager, MetricAggregator and
 * OverlayRenderingManager, and they turn the overlay and the data-service flag back at the end.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;
import com.lorletix.ovrmonitormetricsservice.rendering.OverlayRenderingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicePacketsTest {
  private static final String APP = "com.example.game";

  @Test
  public void packetsAreStoredPerSessionShownAndRecorded() throws Exception {
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    settings.enableRecordingMetrics(true);
    settings.enableOverlay(true);
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();
    long time = Clock.now();
    // All three update entry points are mixed here; only updateMetrics3 carries an activity, which
    // the overlay then shows.
    service.updateMetrics(APP, time, "{\"average_frame_rate\":72}");
    ServiceHelper.idle();
    // The first packet makes the app the monitored one, the second starts its record.
    service.updateMetrics3(APP, "Main", time + 1000, "{\"average_frame_rate\":71}");
    // The call's result tells whether the packet was accepted; the packet itself is handled later
    // on the main looper.
    assertTrue(service.updateMetrics3(APP, "Main", time + 2000,
        "{\"average_frame_rate\":70,\"app_private_dirty_MB\":90,\"app_private_clean_MB\":10}"));
    ServiceHelper.idle();

    assertEquals(APP, OVRMonitorMetricsServiceBase.getMonitoredApp());
    DataEvent event = DeviceManager.get().getLastEvent(APP);
    assertEquals(70, event.fps(), 0);
    // USS is derived from the packet: private dirty 90 plus private clean 10 gives 100 MB.
    assertEquals(100, event.getStat(ovrMetric.METRIC_APPLICATION_USS_MB));
    assertEquals(APP, settings.getPerfDebugOverlay().GetAppName());
    assertEquals("Main", settings.getPerfDebugOverlay().GetAppActivity());
    assertTrue(OverlayRenderingManager.get().isOverlayVisible());

    // The activity's record is recording; its CSV gets a row for the event.
    HistoryRecord session = MetricAggregator.getActiveRecord(APP);
    // The same record is reached through the app alone and through the app joined to the activity
    // with '#'.
    assertSame(session, MetricAggregator.getActiveRecord(APP + "#Main"));
    assertTrue(session.isRecording());
    service.updateMetrics3(APP, "Main", time + 3000, "{\"average_frame_rate\":69}");
    ServiceHelper.idle();
    // The CSV is written while background work goes on, so the test polls up to 250 times every 20
    // ms, about five seconds, for the header and two rows.
    for (int wait = 0; wait < 250 && Files.readAllLines(Paths.get(session.getPath())).size() < 3; wait++) {
      Thread.sleep(20);
    }
    List<String> csv = Files.readAllLines(Paths.get(session.getPath()));
    assertEquals(3, csv.size());
    assertTrue(csv.get(0).startsWith("Time Stamp,available_memory_MB,"));
    // Column 0 is the time stamp, so metric id sits in column 1 + id; the third line is the row
    // for the packet at 69.
    assertEquals("69", csv.get(2).split(",")[1 + ovrMetric.METRIC_AVERAGE_FRAME_RATE]);

    // A value that is not an integer, even under a name that the service doesn't know, drops the
    // packet.
    service.updateMetrics3(APP, "Main", time + 3500, "{\"average_frame_rate\":60,\"note\":1.5}");
    ServiceHelper.idle();
    // The 1.5 under an unknown key rejects the whole packet, so frame rate stays at 69 from the
    // last accepted event.
    assertEquals(69, DeviceManager.get().getLastEvent(APP).fps(), 0);

    // Within two minutes of its last event a packet joins the session; after them it starts a new one.
    service.updateMetrics3(APP, "Main", time + 123000, "{\"average_frame_rate\":72}");
    ServiceHelper.idle();
    // The last accepted event was at time + 3000, so time + 123000 is exactly two minutes later
    // and still joins. time + 243001 is 120001 ms after that and starts a new record, stopping the
    // old one.
    assertSame(session, MetricAggregator.getActiveRecord(APP));
    service.updateMetrics3(APP, "Main", time + 243001, "{\"average_frame_rate\":72}");
    ServiceHelper.idle();
    assertNotSame(session, MetricAggregator.getActiveRecord(APP));
    assertFalse(session.isRecording());
    OverlayRenderingManager.get().hideOverlay();
  }

  @Test
  public void invalidAppsIgnoredDataAndUtilizationAreRefused() throws Exception {
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();
    long time = Clock.now();
    // Null, the service's own package and the listed system packages are refused by all three
    // calls.
    for (String app : new String[] {null, "android", "com.lorletix.systemdriver",
        "com.lorletix.guardian", "com.lorletix.ovrmonitormetricsservice"}) {
      assertFalse(service.updateMetrics2(app, time, "{\"average_frame_rate\":72}"));
      assertFalse(service.appendCsvDebugString(app, time, "text"));
      assertFalse(service.updateAppMetrics(app, time, "{}"));
    }
    // Utilization from an app that has sent nothing here is refused.
    assertFalse(service.updateUtilization2("com.example.other", time, 0.5f, 0.5f));

    // With no one displaying, recording or monitoring, data is ignored; only the shell's is taken.
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    settings.enableRecordingMetrics(false);
    settings.enableOverlay(false);
    // With recording, the overlay and the data service all off, nothing consumes app data.
    OVRMonitorMetricsServiceBase.setDataServiceActive(false);
    try {
      assertFalse(service.updateMetrics2("com.example.other", time, "{\"average_frame_rate\":72}"));
      assertFalse(service.setOverlayDebugString("com.example.other", time, "text"));
      // The shell's packet is still accepted, but no event is stored for it.
      assertTrue(service.updateMetrics2("com.lorletix.vrshell", time, "{\"average_frame_rate\":72}"));
      ServiceHelper.idle();
      assertNull(DeviceManager.get().getLastEvent("com.lorletix.vrshell"));
    } finally {
      // Restored in finally so that a failed assertion does not leave the static flag off for
      // other tests.
      OVRMonitorMetricsServiceBase.setDataServiceActive(true);
    }
  }
}
