/*
 * Calls the settings content provider through the application's ContentResolver and checks each
 * method's Bundle: Success, plus Directory, Config, Snapshot or Error as the method gives. One
 * metrics packet is sent first so that a snapshot exists for the game package. Failures come back
 * as a Bundle with Success false rather than as an exception, whether the cause is a bad argument,
 * a bad payload or an unknown method.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsContentProviderTest {
  private static final Uri PROVIDER = Uri.parse("content://com.lorletix.ovrmonitormetricsservice.settings");

  /**
   * Every call goes to the same provider authority and passes no extras Bundle, so method and arg
   * are the only inputs.
   */
  private static Bundle call(String method, String arg) {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    return resolver.call(PROVIDER, method, arg, null);
  }

  @Test
  public void eachMethodAnswersAndFailuresComeBackAsABundle() throws Exception {
    ServiceHelper.send(ServiceHelper.bind(), "com.example.game", "{\"average_frame_rate\":72}");

    Bundle screenshots = call("QUERY_SCREENSHOT_DIRECTORY", null);
    assertTrue(screenshots.getBoolean("Success"));
    assertEquals(MetricAggregator.getScreenshotFolder(), screenshots.getString("Directory"));
    assertEquals(MetricAggregator.getMetricLogFolder(),
        call("QUERY_SAVED_METRICS_DIRECTORY", null).getString("Directory"));

    assertTrue(call("SET_SERVICE_CONFIG", "{\"overlayScale\":2.5}").getBoolean("Success"));
    assertEquals(2.5f, DeviceManager.get().getSettings().getOverlayScale(), 1e-6f);
    assertEquals(2.5,
        new JSONObject(call("QUERY_SERVICE_CONFIG", null).getString("Config")).getDouble("overlayScale"), 1e-6);
    // A string where a number belongs is refused, and this refusal carries no Error text.
    Bundle refused = call("SET_SERVICE_CONFIG", "{\"overlayScale\":\"big\"}");
    assertFalse(refused.getBoolean("Success"));
    assertNull(refused.getString("Error"));

    assertEquals(72, new JSONObject(call("QUERY_UNIFIED_SNAPSHOT", "com.example.game")
        .getString("Snapshot")).getInt("average_frame_rate"));
    // GET_UNIFIED_SNAPSHOT with no package answers an empty JSON object. QUERY_UNIFIED_SNAPSHOT
    // with no package instead fails with the message checked next.
    assertEquals("{}", call("GET_UNIFIED_SNAPSHOT", null).getString("Snapshot"));

    Bundle missing = call("QUERY_UNIFIED_SNAPSHOT", null);
    assertFalse(missing.getBoolean("Success"));
    assertEquals("QUERY_UNIFIED_SNAPSHOT requires an app package name as arg", missing.getString("Error"));
    // An empty payload is refused as well.
    assertFalse(call("SET_SERVICE_CONFIG", "").getBoolean("Success"));
    Bundle unknown = call("DELETE_EVERYTHING", null);
    assertFalse(unknown.getBoolean("Success"));
    assertEquals("Unknown method specified: DELETE_EVERYTHING", unknown.getString("Error"));
  }
}
