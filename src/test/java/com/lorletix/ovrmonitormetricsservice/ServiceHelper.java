/*
 * Helpers for tests that reach MetricsService the way a client does. bind creates the service and
 * wraps its binder in the client interface. idle runs the packets that the service queued on the
 * main looper. send feeds three packets so that the last one lands in a started record.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;

import org.robolectric.Robolectric;

/** Reaches MetricsService as a VR app does, through the binder that it hands to a bind. */
public final class ServiceHelper {
  private ServiceHelper() {}

  public static OVRMonitorMetricsServiceInterface bind() {
    // Each call creates a new service instance; the interface wraps the binder that its onBind
    // returns.
    return OVRMonitorMetricsServiceInterface.Stub.asInterface(
        Robolectric.buildService(MetricsService.class).create().get().onBind(new Intent()));
  }

  /** Runs the packets that the service queued on the main looper. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Sends the packet after two others: the first makes the app the monitored one, the second
   * starts its record (which keeps the events after its start). Returns the packet's time.
   */
  public static long send(OVRMonitorMetricsServiceInterface service, String app, String packet)
      throws RemoteException {
    long time = Clock.now();
    service.updateMetrics2(app, time, "{\"average_frame_rate\":72}");
    // Idling after the first packet lets it be handled before the other two arrive.
    idle();
    service.updateMetrics2(app, time + 1000, "{\"average_frame_rate\":72}");
    service.updateMetrics2(app, time + 2000, packet);
    idle();
    // Times step by 1000, e.g. now, now + 1000 and now + 2000; the last one is returned for
    // checking against the query results.
    return time + 2000;
  }
}
