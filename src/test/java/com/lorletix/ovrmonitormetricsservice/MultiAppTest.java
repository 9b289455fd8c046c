/*
 * Drives the bound service with packets from three apps and measures the overlay texture's height
 * to check two things: multi-app mode adds one row of equal height per app, and a row too wide for
 * the overlay wraps onto a second line. The test shares the local settings object and the overlay
 * it owns. Packets are handled on the main looper, so ServiceHelper.idle must run before the
 * overlay is measured.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiAppTest {
  @Test
  public void severalAppsAtOnceGetARowEachOnTheOverlay() throws Exception {
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    // Only the apps' rows show.
    settings.enableStats(false);
    settings.enableGraphs(false);
    settings.enableStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE, true);
    PerfDebugOverlay overlay = settings.getPerfDebugOverlay();
    String[] apps = {"com.example.alpha", "com.example.bravo", "com.example.charlie"};
    String[] activities = {"Main", null, "Main"};
    // The shell's packet plus two app packets are not expected to switch multi-app mode on, so the
    // height read below is the baseline without app rows.
    service.updateMetrics2("com.lorletix.vrshell", Clock.now(), "{\"average_frame_rate\":72}");
    service.updateMetrics3(apps[0], "Main", Clock.now(), "{\"average_frame_rate\":72}");
    service.updateMetrics3(apps[1], null, Clock.now(), "{\"average_frame_rate\":72}");
    ServiceHelper.idle();
    assertFalse(MultiAppManager.multiAppMode());
    int height = overlay.GetTextureDimensions().y;

    // Two rounds over all three apps, one of them with a null activity, are what the test expects
    // to turn multi-app mode on.
    for (int round = 0; round < 2; round++) {
      for (int i = 0; i < apps.length; i++) {
        service.updateMetrics3(apps[i], activities[i], Clock.now(), "{\"average_frame_rate\":72}");
        ServiceHelper.idle();
      }
    }
    assertTrue(MultiAppManager.multiAppMode());
    // Subtracting the baseline leaves only the app rows; three equal rows must divide by three,
    // e.g. three rows of 20 pixels give 60.
    int rowsHeight = overlay.GetTextureDimensions().y - height;
    // Three rows of the same height.
    assertTrue(rowsHeight > 0 && rowsHeight % 3 == 0);

    // A row wider than the overlay goes on in a second line rather than losing its end.
    settings.enableStat(ovrMetric.METRIC_APPLICATION_PSS_MB, true);
    settings.enableStat(ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS, true);
    for (int i = 0; i < apps.length; i++) {
      service.updateMetrics3(apps[i], activities[i], Clock.now(),
          "{\"app_pss_MB\":410,\"average_frame_rate\":70,\"app_gpu_time_microseconds\":5102}");
      ServiceHelper.idle();
    }
    // With three stats enabled, each of the three rows wraps onto a second line, so the rows'
    // height doubles, e.g. 60 becomes 120.
    assertEquals(2 * rowsHeight, overlay.GetTextureDimensions().y - height);
  }
}
