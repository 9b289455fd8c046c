package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiAppTest {
  @Test
  public void severalAppsAtOnceGetARowEachOnTheOverlay() throws Exception {
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();
    PerfDebugOverlay overlay = DeviceManager.get().getSettings().getPerfDebugOverlay();
    String[] apps = {"com.example.a", "com.example.b", "com.example.c"};
    String[] activities = {"Main", null, "Main"};
    service.updateMetrics2("com.lorletix.vrshell", Clock.now(), "{\"average_frame_rate\":72}");
    service.updateMetrics3(apps[0], "Main", Clock.now(), "{\"average_frame_rate\":72}");
    service.updateMetrics3(apps[1], null, Clock.now(), "{\"average_frame_rate\":72}");
    ServiceHelper.idle();
    assertFalse(MultiAppManager.multiAppMode());
    int height = overlay.GetTextureDimensions().y;

    for (int round = 0; round < 2; round++) {
      for (int i = 0; i < apps.length; i++) {
        service.updateMetrics3(apps[i], activities[i], Clock.now(), "{\"average_frame_rate\":72}");
        ServiceHelper.idle();
      }
    }
    assertTrue(MultiAppManager.multiAppMode());
    int rowsHeight = overlay.GetTextureDimensions().y - height;
    // Three rows of the same height.
    assertTrue(rowsHeight > 0 && rowsHeight % 3 == 0);
  }
}
