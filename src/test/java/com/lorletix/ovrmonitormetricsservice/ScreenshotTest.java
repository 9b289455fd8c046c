/*
 * Exercises screenshot capture through the bound service. A low-FPS packet, the TAKE_SCREENSHOT
 * broadcast and a dropped-frame count held at its limit must each write one JPEG to the screenshot
 * folder. A cooldown must block a second low-FPS shot. The test counts files after each step, so
 * the steps' order matters, and the sleeps let the time-based limits pass.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import dorvonex.vr.CompositorLayer;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
  private static final String APP = "com.example.game";

  private static File[] screenshots() {
    // listFiles gives null when the folder does not exist yet, which counts here as no
    // screenshots.
    File[] files = new File(MetricAggregator.getScreenshotFolder()).listFiles();
    return files != null ? files : new File[0];
  }

  @Test
  public void lowFpsDroppedFramesAndTheBroadcastEachWriteAJpeg() throws Exception {
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    settings.enableLowFpsScreenshot(true);
    // A threshold of 50 FPS, so packets at 30 fall below it.
    settings.setLowFpsScreenshotThreshold(50);
    settings.setLowFpsScreenshotCooldown(10);
    OVRMonitorMetricsServiceInterface service = ServiceHelper.bind();

    // The first packet makes the app the monitored one; the next one is below the FPS threshold.
    service.updateMetrics2(APP, Clock.now(), "{\"average_frame_rate\":72}");
    service.updateMetrics2(APP, Clock.now(), "{\"average_frame_rate\":30,\"eye_buffer_width\":1216}");
    ServiceHelper.idle();
    File[] lowFps = screenshots();
    assertEquals(1, lowFps.length);
    byte[] bytes = Files.readAllBytes(lowFps[0].toPath());
    Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    // The JPEG's width follows the eye_buffer_width of 1216 in the packet; its height is expected
    // to be 1024. The top-left corner, where the overlay is drawn, is expected to be less red than
    // the bottom-right of the frame.
    assertEquals(1216, jpeg.getWidth());
    assertEquals(1024, jpeg.getHeight());
    // The overlay is off, so it is drawn over the captured frame's corner.
    assertTrue(Color.red(jpeg.getPixel(2, 2)) < Color.red(jpeg.getPixel(1200, 1000)));

    // A second low-FPS packet within the cooldown takes none.
    Thread.sleep(1100);
    // This packet comes one second after the first shot, still inside the cooldown set above, so
    // the count stays at 1.
    service.updateMetrics2(APP, Clock.now(), "{\"average_frame_rate\":30}");
    ServiceHelper.idle();
    assertEquals(1, screenshots().length);

    Thread.sleep(1100);
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent("com.lorletix.ovrmonitormetricsservice.TAKE_SCREENSHOT"));
    ServiceHelper.idle();
    assertEquals(2, screenshots().length);

    // Dropped frames take one once they stay at the limit for the time limit.
    settings.enableDroppedFrameScreenshot(true);
    settings.setDroppedFrameCountLimit(2);
    settings.setDroppedFrameTimeLimit(5);
    // A stale count of 1 is below the limit of 2. The count of 3 reaches it, but it must hold for
    // the time limit of 5, so the shot only comes after the 5.1 second sleep.
    service.updateMetrics2(APP, Clock.now(), "{\"average_frame_rate\":72,\"stale_frame_count\":1}");
    ServiceHelper.idle();
    service.updateMetrics2(APP, Clock.now(), "{\"average_frame_rate\":72,\"stale_frame_count\":3}");
    ServiceHelper.idle();
    assertEquals(2, screenshots().length);
    Thread.sleep(5100);
    service.updateMetrics2(APP, Clock.now(), "{\"average_frame_rate\":72,\"stale_frame_count\":3}");
    ServiceHelper.idle();
    assertEquals(3, screenshots().length);

    // With the overlay on and its capture allowed, the captured frame holds the overlay's layer.
    settings.enableOverlay(true);
    service.updateMetrics2(APP, Clock.now(), "{\"average_frame_rate\":72}");
    ServiceHelper.idle();
    // Waits up to five seconds, 100 times 50 ms, for a visible compositor layer that has drawn at
    // least one frame, so that the overlay is part of the next capture.
    for (int wait = 0; wait < 100 && CompositorLayer.getLayers().stream()
        .noneMatch(layer -> layer.isVisible() && layer.getFrameCount() > 0); wait++) {
      Thread.sleep(50);
    }
    Thread.sleep(1100);
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent("com.lorletix.ovrmonitormetricsservice.TAKE_SCREENSHOT"));
    ServiceHelper.idle();
    File[] files = screenshots();
    assertEquals(4, files.length);
    // Picks the newest file by modification time, because listFiles gives no set order.
    File newest = files[0];
    for (File file : files) {
      newest = file.lastModified() > newest.lastModified() ? file : newest;
    }
    bytes = Files.readAllBytes(newest.toPath());
    jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    assertTrue(Color.red(jpeg.getPixel(2, 2))
        < Color.red(jpeg.getPixel(jpeg.getWidth() - 2, jpeg.getHeight() - 2)));
    settings.enableOverlay(false);
  }
}
