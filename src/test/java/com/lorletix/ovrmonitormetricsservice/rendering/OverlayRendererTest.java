/*
 * Follows the overlay from the settings to the compositor layer. The settings are fixed before the
 * service is created. A packet sent through the bound interface then brings up one layer, whose
 * frame and pose are checked. The overlay is hidden again by a user-background broadcast and then
 * by unbinding. Drawing happens off the test thread, so the test polls for the layer's first
 * frame.
 */
package com.lorletix.ovrmonitormetricsservice.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;
import com.lorletix.ovrmonitormetricsservice.Clock;
import com.lorletix.ovrmonitormetricsservice.MetricsService;
import com.lorletix.ovrmonitormetricsservice.ServiceHelper;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import dorvonex.vr.CompositorLayer;

@RunWith(RobolectricTestRunner.class)
public class OverlayRendererTest {
  @Test
  public void packetsShowTheOverlayOnTheVrLayerAndBackgroundOrUnbindHideIt() throws Exception {
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    settings.enableOverlay(true);
    settings.setOverlayScale(2.0f);
    settings.setOverlayDistance(1.2f);
    settings.setOverlayPitch(-10.0f);
    settings.setOverlayYaw(30.0f);
    settings.setOverlayHeadLocked(false);
    // The service is built and created but not started. onBind with a plain intent gives the
    // binder, and Stub.asInterface wraps it for in-process calls.
    ServiceController<MetricsService> controller = Robolectric.buildService(MetricsService.class).create();
    Intent intent = new Intent();
    OVRMonitorMetricsServiceInterface service =
        OVRMonitorMetricsServiceInterface.Stub.asInterface(controller.get().onBind(intent));

    assertTrue(service.updateMetrics2("com.example.game", Clock.now(), "{\"average_frame_rate\":72}"));
    ServiceHelper.idle();

    List<CompositorLayer> layers = CompositorLayer.getLayers();
    // Polls up to 100 times at 50 ms, about 5 seconds, until a layer exists and has received a
    // frame.
    for (int wait = 0; wait < 100 && (layers.isEmpty() || layers.get(0).getFrameCount() == 0); wait++) {
      Thread.sleep(50);
      layers = CompositorLayer.getLayers();
    }
    assertEquals(1, layers.size());
    CompositorLayer layer = layers.get(0);
    assertTrue(OverlayRenderingManager.get().isOverlayVisible());
    assertTrue(layer.isVisible());
    assertTrue(layer.getFrameCount() > 0);
    // The top-left pixel must have alpha 0xC0, that is 192, the same alpha as the color
    // 0xC0000000, so that corner is drawn partly transparent.
    assertEquals(Color.alpha(0xC0000000), Color.alpha(layer.getFrame().getPixel(0, 0)));
    // The first four pose values are the scale, distance, pitch and yaw set above, in that order;
    // the fifth is 0 here.
    assertArrayEquals(new float[] {2.0f, 1.2f, -10.0f, 30.0f, 0.0f}, layer.getPose(), 1e-6f);

    // Going to the background hides it, and the next packet shows it again.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
    ServiceHelper.idle();
    assertFalse(OverlayRenderingManager.get().isOverlayVisible());
    assertTrue(CompositorLayer.getLayers().isEmpty());
    service.updateMetrics2("com.example.game", Clock.now(), "{\"average_frame_rate\":72}");
    ServiceHelper.idle();
    assertTrue(OverlayRenderingManager.get().isOverlayVisible());

    // Unbinding alone hides the overlay and removes the layer; onUnbind is called directly, not
    // through the controller.
    controller.get().onUnbind(intent);
    assertFalse(OverlayRenderingManager.get().isOverlayVisible());
    assertTrue(CompositorLayer.getLayers().isEmpty());
  }
}
