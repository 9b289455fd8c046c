/*
 * Turns the GPU profiler on through its system property, waits for it to run, and sends one
 * packet. The test then checks that the profiler's counters fill their stats in the app's last
 * event and that one of those stats becomes available in settings.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class GpuProfilerTest {
  private static final String APP = "com.example.game";

  @Test
  public void theProfilerCountersFillTheProfilerStats() throws Exception {
    // Set before binding so the service starts the profiler.
    ShadowSystemProperties.override(LocalSettingsConfig.GPU_PROFILER_SYSTEM_PROP, "1");
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();
    // Polls up to 250 times 20 ms, five seconds in all, because the profiler starts
    // asynchronously.
    for (int wait = 0; wait < 250 && !OVRGpuProfiler.isRunning(); wait++) {
      Thread.sleep(20);
    }
    assertTrue(OVRGpuProfiler.isRunning());

    // The stand-in's counters at 72 FPS with 1680x1760 eye buffers on its 2064x2208 display.
    ServiceHelper.send(service, APP, "{\"average_frame_rate\":72,\"display_refresh_rate\":72,"
        + "\"eye_buffer_width\":1680,\"eye_buffer_height\":1760}");
    DataEvent event = DeviceManager.get().getLastEvent(APP);
    assertEquals(204, event.getStat(ovrMetric.METRIC_AVERAGE_VERTICES_PER_FRAME));
    assertEquals(150, event.getStat(ovrMetric.METRIC_AVERAGE_FILL_PERCENTAGE));
    assertEquals(20, event.getStat(ovrMetric.METRIC_AVERAGE_INSTRUCTIONS_PER_FRAGMENT));
    assertEquals(50, event.getStat(ovrMetric.METRIC_AVERAGE_INSTRUCTIONS_PER_VERTEX));
    assertEquals(9, event.getStat(ovrMetric.METRIC_AVERAGE_FRAGMENT_INSTRUCTIONS_PER_PIXEL));
    assertEquals(2, event.getStat(ovrMetric.METRIC_AVERAGE_TEXTURES_PER_FRAGMENT));
    assertEquals(60, event.getStat(ovrMetric.METRIC_PERCENTAGE_TIME_SHADING_FRAGMENTS));
    assertEquals(20, event.getStat(ovrMetric.METRIC_PERCENTAGE_TEXTURE_ANISOTROPIC_FILTERED));
    // Profiler data also marks the fill stat as available in settings.
    assertTrue(DeviceManager.get().getSettings().isStatAvailable(ovrMetric.METRIC_AVERAGE_FILL_PERCENTAGE));
  }
}
