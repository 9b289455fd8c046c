/*
 * Tests LocalSettingsConfig in two areas. The first is which stats are hidden or available, by
 * device, build type and profiling properties. The second is how the service config JSON is
 * written and read through OVRMonitorMetricsServiceBase. The first test changes Build and the
 * system properties after the settings object exists, so those checks are made at each call, not
 * once at construction. The config tests create MetricsService first, then check that every key
 * round-trips and that a bad payload changes nothing.
 */
package com.lorletix.ovrmonitormetricsservice.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.lorletix.ovrmonitormetricsservice.AppMetricsManager;
import com.lorletix.ovrmonitormetricsservice.MetricsService;
import com.lorletix.ovrmonitormetricsservice.OVRMonitorMetricsServiceBase;
import com.lorletix.ovrmonitormetricsservice.ovrMetric;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class SettingsConfigTest {
  @Test
  public void statsAreHiddenOrAvailableByDeviceAndProfilingProperties() {
    // An installed driver package at version 39.0.1 is what makes the memory stats depend on live
    // profiling below.
    PackageInfo driver = new PackageInfo();
    driver.packageName = "com.lorletix.systemdriver";
    driver.versionName = "39.0.1";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(driver);
    LocalSettingsConfig settings = new LocalSettingsConfig();

    // The stand-in headset is a Quest3: no cores 6 and 7, no face or eye tracking.
    assertEquals(DeviceType.Quest3, settings.getDeviceType());
    // For this device type core 7 is hidden while core 5 stays; face and eye tracking stats are
    // hidden too.
    assertTrue(settings.isStatHidden(ovrMetric.METRIC_CPU_UTILIZATION_CORE7));
    assertFalse(settings.isStatHidden(ovrMetric.METRIC_CPU_UTILIZATION_CORE5));
    assertTrue(settings.isStatHidden(ovrMetric.METRIC_FACE_TRACKING_FRAMES_PER_SECOND));
    assertTrue(settings.isStatHidden(ovrMetric.METRIC_EYE_TRACKING_FRAMES_DROPPED));
    // Core 6 is not available here, while average frame rate needs no property to be available.
    assertFalse(settings.isStatAvailable(ovrMetric.METRIC_CPU_UTILIZATION_CORE6));
    assertTrue(settings.isStatAvailable(ovrMetric.METRIC_AVERAGE_FRAME_RATE));

    // TAA stats exist on userdebug builds only.
    ShadowBuild.setType("user");
    assertTrue(settings.isStatHidden(ovrMetric.METRIC_TAA_QUALITY_LEVEL));
    ShadowBuild.setType("userdebug");
    assertFalse(settings.isStatHidden(ovrMetric.METRIC_TAA_QUALITY_LEVEL));

    // GPU profiler stats need a profiler property; on driver 39, memory stats need live profiling.
    assertFalse(settings.isStatHidden(ovrMetric.METRIC_AVERAGE_FILL_PERCENTAGE));
    assertFalse(settings.isStatAvailable(ovrMetric.METRIC_AVERAGE_FILL_PERCENTAGE));
    assertFalse(settings.isStatAvailable(ovrMetric.METRIC_APPLICATION_PSS_MB));
    // Setting both properties to 1 makes the profiler and memory stats available without
    // rebuilding the settings object.
    ShadowSystemProperties.override(LocalSettingsConfig.GPU_PROFILER_SYSTEM_PROP, "1");
    ShadowSystemProperties.override(LocalSettingsConfig.ENABLE_LIVE_MEMORY_PROFILING_SYSTEM_PROP, "1");
    assertTrue(settings.isStatAvailable(ovrMetric.METRIC_AVERAGE_FILL_PERCENTAGE));
    assertTrue(settings.isStatAvailable(ovrMetric.METRIC_APPLICATION_PSS_MB));

    // An app's stat is available once the app defines it.
    assertFalse(settings.isStatAvailable("com.example.game", "enemies"));
    AppMetricsManager.defineMetrics("com.example.game",
        "{\"Metrics\":[{\"Name\":\"enemies\",\"DisplayName\":\"Enemies\",\"RangeMin\":0,\"RangeMax\":50}]}");
    assertTrue(settings.isStatAvailable("com.example.game", "enemies"));
  }

  @Test
  public void serviceConfigRoundTripsEveryKey() throws Exception {
    Robolectric.buildService(MetricsService.class).create();
    // One value for each config key the service writes. Ints such as -30 and doubles such as 2.5
    // are both read back as doubles below.
    JSONObject config = new JSONObject()
        .put("overlayEnabled", true)
        .put("statsEnabled", false)
        .put("graphEnabled", false)
        .put("recordingMetricsEnabled", true)
        .put("overlayHeadLocked", false)
        .put("overlayScale", 2.5)
        .put("overlayDistance", 1.5)
        .put("overlayPitch", -30)
        .put("overlayYaw", 45)
        .put("overlayCaptureAllowed", false)
        .put("droppedFrameScreenshotEnabled", true)
        .put("droppedFrameCountLimit", 7)
        .put("droppedFrameTimeLimit", 30)
        .put("lowFpsScreenshotEnabled", true)
        .put("lowFpsScreenshotThreshold", 45)
        .put("lowFpsScreenshotCooldown", 20)
        .put("dataServiceActive", false);
    assertTrue(OVRMonitorMetricsServiceBase.setServiceConfig(config.toString()));
    // A stat enabled after the config is set appears by its name in the config's stats array.
    DeviceManager.get().getSettings().enableStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE, true);

    String saved = OVRMonitorMetricsServiceBase.getServiceConfig();
    JSONObject read = new JSONObject(saved);
    // Booleans must match exactly. Numbers are compared as doubles within 1e-6, so a limit written
    // as 7 reads back equal as 7.0.
    for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
      String key = keys.next();
      if (config.get(key) instanceof Boolean) {
        assertEquals(key, config.getBoolean(key), read.getBoolean(key));
      } else {
        assertEquals(key, config.getDouble(key), read.getDouble(key), 1e-6);
      }
    }
    assertEquals("average_frame_rate", read.getJSONArray("stats").getString(0));

    // Changing a few values and then setting the saved JSON again must give back exactly the same
    // string, so the saved form restores every key it holds.
    assertTrue(OVRMonitorMetricsServiceBase.setServiceConfig(
        "{\"overlayScale\":1.0,\"droppedFrameCountLimit\":3,\"dataServiceActive\":true}"));
    assertTrue(OVRMonitorMetricsServiceBase.setServiceConfig(saved));
    assertEquals(saved, OVRMonitorMetricsServiceBase.getServiceConfig());
  }

  @Test
  public void aBadConfigPayloadChangesNothing() {
    Robolectric.buildService(MetricsService.class).create();
    String before = OVRMonitorMetricsServiceBase.getServiceConfig();
    // Null, empty and non-JSON text are each refused with false.
    assertFalse(OVRMonitorMetricsServiceBase.setServiceConfig(null));
    assertFalse(OVRMonitorMetricsServiceBase.setServiceConfig(""));
    assertFalse(OVRMonitorMetricsServiceBase.setServiceConfig("overlayEnabled=true"));
    // A wrong type anywhere refuses the whole payload, fields before it included.
    assertFalse(OVRMonitorMetricsServiceBase.setServiceConfig(
        "{\"overlayEnabled\":true,\"overlayScale\":2,\"droppedFrameCountLimit\":\"many\"}"));
    // Comparing the whole config string shows that the fields before the bad one were not left
    // applied either.
    assertEquals(before, OVRMonitorMetricsServiceBase.getServiceConfig());
  }
}
