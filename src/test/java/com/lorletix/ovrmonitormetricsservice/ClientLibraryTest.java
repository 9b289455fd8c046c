/*
 * Drives OVRMetricsToolClient against a real MetricsService binder inside Robolectric. The game
 * context makes the client's calls look as if they come from another package. Before bind, the
 * client answers availability and version queries and accepts a metric definition, reporting
 * itself as unbound. After bind, data, app metrics and debug strings reach the service, and
 * shutdown clears the app's definition and unbinds.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;

import com.lorletix.metrics.OVRMetricsToolClient;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientLibraryTest {
  private static final String APP = "com.example.game";
  /**
   * The component the client binds to; serveWith maps it to a binder.
   */
  private static final ComponentName SERVICE =
      new ComponentName("com.lorletix.ovrmonitormetricsservice", MetricsService.class.getName());

  /** The VR app that uses the client library: another package on the same device. */
  static final Context GAME = new ContextWrapper(RuntimeEnvironment.getApplication()) {
    @Override
    public String getPackageName() {
      return APP;
    }
  };

  /** The host binds the service's component to this binder. */
  static void serveWith(IBinder binder) {
    // Robolectric then hands this binder to any bindService call for SERVICE on the application
    // context.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(SERVICE, binder);
  }

  @Test
  public void bindsSendsReadsAndShutsDown() throws Exception {
    // Recording is needed for the active record whose debug event count is checked later.
    DeviceManager.get().getSettings().enableRecordingMetrics(true);
    // The binder comes from a real service instance created by Robolectric.
    serveWith(Robolectric.buildService(MetricsService.class).create().get().onBind(new Intent()));
    assertTrue(OVRMetricsToolClient.isServiceAvailable(GAME));
    assertEquals(1, OVRMetricsToolClient.getAppVersion(true, GAME));
    assertEquals(35, OVRMetricsToolClient.getAppVersion(false, GAME));
    // The version queries did not bind the client, so the error still reports it unbound.
    assertEquals("Service not bound", OVRMetricsToolClient.getError());

    // Accepted before binding; the count check after bind shows the definition reached the
    // service.
    assertTrue(OVRMetricsToolClient.defineAppMetrics(GAME,
        "{\"Metrics\":[{\"Name\":\"enemies\",\"DisplayName\":\"Enemies\",\"RangeMin\":0,\"RangeMax\":50}]}"));
    OVRMetricsToolClient.bind(GAME);
    // Lets the pending service connection callback run so the client is bound.
    ServiceHelper.idle();
    // An empty error string marks a successful bind.
    assertEquals("", OVRMetricsToolClient.getError());
    assertEquals(1, AppMetricsManager.getMetricsCount(APP));

    // Three packets, each processed before the next; the sleeps keep successive calls from sharing
    // a millisecond.
    for (int packet = 0; packet < 3; packet++) {
      assertTrue(OVRMetricsToolClient.updateMetrics(GAME, "{\"average_frame_rate\":72}"));
      ServiceHelper.idle();
      Thread.sleep(5);
    }
    // The value 9 is checked in the last event after the later updateMetrics packet.
    assertTrue(OVRMetricsToolClient.updateAppMetrics(GAME, "{\"enemies\":9}"));
    // Only this CSV string adds to the record's debug count of 1; the overlay string does not.
    assertTrue(OVRMetricsToolClient.appendCsvDebugString(GAME, "boss fight"));
    assertTrue(OVRMetricsToolClient.setOverlayDebugString(GAME, "boss hp 80"));
    ServiceHelper.idle();
    Thread.sleep(5);
    assertTrue(OVRMetricsToolClient.updateMetrics(GAME, "{\"average_frame_rate\":71}"));
    ServiceHelper.idle();

    // The latest event reflects the last packet sent, 71, not the first three.
    JSONObject latest = new JSONObject(OVRMetricsToolClient.getLatestEventJson(GAME));
    assertEquals(71, latest.getInt("average_frame_rate"));
    assertEquals(9, DeviceManager.get().getLastEvent(APP).getStat(ovrMetric.METRIC_MAX_AGGREGATED));
    assertEquals(1, MetricAggregator.getActiveRecord(APP).getDebugEventCount());

    // Shutting down clears the app's definition and unbinds.
    OVRMetricsToolClient.shutdown(GAME);
    // After shutdown the client is unbound again and reports it.
    assertEquals("Service not bound", OVRMetricsToolClient.getError());
    assertEquals(0, AppMetricsManager.getMetricsCount(APP));
    // Robolectric records the connection the client released.
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() > 0);
  }
}
