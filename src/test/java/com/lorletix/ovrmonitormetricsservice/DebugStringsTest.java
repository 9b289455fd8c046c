/*
 * Sends CSV and overlay debug strings through both forms of each call and checks where they land.
 * CSV strings are counted in the active record and written to its file without changing the
 * overlay. Overlay strings grow the overlay texture but add nothing to the record or its file.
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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugStringsTest {
  private static final String APP = "com.example.game";

  /**
   * The texture grows when the overlay has more to draw, so its height stands for the overlay's
   * content.
   */
  private static int overlayHeight(PerfDebugOverlay overlay) {
    return overlay.GetTextureDimensions().y;
  }

  @Test
  public void csvDebugStringsGoToTheRecordAndOverlayOnesToTheOverlay() throws Exception {
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    settings.enableRecordingMetrics(true);
    settings.enableDebugData(true);
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();
    long time = ServiceHelper.send(service, APP, "{\"average_frame_rate\":72}");
    HistoryRecord record = MetricAggregator.getActiveRecord(APP);
    PerfDebugOverlay overlay = settings.getPerfDebugOverlay();
    int height = overlayHeight(overlay);

    assertTrue(service.appendCsvDebugString(APP, time + 100, "loading level 2"));
    // The second form takes an extra argument, passed as null here, and behaves the same for the
    // checks below.
    assertTrue(service.appendCsvDebugString2(APP, null, time + 200, "level 2 loaded"));
    assertEquals(2, record.getDebugEventCount());
    // CSV debug strings leave the overlay size unchanged.
    assertEquals(height, overlayHeight(overlay));

    assertTrue(service.setOverlayDebugString(APP, time + 300, "draw calls 812"));
    assertTrue(service.setOverlayDebugString2(APP, null, time + 400, "draw calls 815\nbatches 90"));
    // Overlay strings are not counted in the record: the count stays at 2.
    assertEquals(2, record.getDebugEventCount());
    // The two-line overlay string makes the texture taller.
    assertTrue(overlayHeight(overlay) > height);

    service.onAppConnected(APP, null);
    List<String> csv = Files.readAllLines(Paths.get(record.getPath()));
    // The first follows the last event's row; the next takes a row of its own, after the metrics.
    assertTrue(csv.get(csv.size() - 2).endsWith(",0,loading level 2"));
    // Empty cells before the text show that a debug-only row carries no metric values.
    assertTrue(csv.get(csv.size() - 1).endsWith(",,,level 2 loaded"));
    // No overlay string reaches the file.
    assertFalse(String.join("\n", csv).contains("draw calls"));
  }
}
