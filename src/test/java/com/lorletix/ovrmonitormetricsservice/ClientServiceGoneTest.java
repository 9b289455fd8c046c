/*
 * Serves the client a binder whose every transaction fails as a dead remote object. The test then
 * checks how the client reports that: a query returns null and leaves an error message, a later
 * update returns false, and shutdown still completes.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;

import com.lorletix.metrics.OVRMetricsToolClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientServiceGoneTest {
  @Test
  public void aCallAfterTheServiceIsGoneDisablesTheClient() {
    ClientLibraryTest.serveWith(new Binder() {
      @Override
      protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
        // DeadObjectException is a RemoteException, so each call fails as if the service process
        // had gone.
        throw new DeadObjectException();
      }
    });
    OVRMetricsToolClient.bind(ClientLibraryTest.GAME);
    ServiceHelper.idle();

    // The failed query yields null and sets the exact RemoteException message checked below.
    assertNull(OVRMetricsToolClient.getLatestEventJson(ClientLibraryTest.GAME));
    assertEquals("RemoteException, Can't get latest event from metrics service",
        OVRMetricsToolClient.getError());
    // Once calls fail, updates report false rather than throwing.
    assertFalse(OVRMetricsToolClient.updateMetrics(ClientLibraryTest.GAME, "{\"average_frame_rate\":72}"));
    // Shutdown must not throw even though the service is unreachable.
    OVRMetricsToolClient.shutdown(ClientLibraryTest.GAME);
  }
}
