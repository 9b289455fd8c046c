/*
 * Drives the settings broadcast receiver end to end: each test sends an action intent through the
 * application, idles the service helper, then reads the local device's LocalSettingsConfig to see
 * what changed. The first test runs every action family in one sequence, so its later checks rely
 * on state the earlier broadcasts left. For example, the phase-sync stat is turned on early and
 * then switched off by the preset. The second test fills the settings with every stat, asks for
 * LOG_STATE and rebuilds the JSON from the chunks the receiver logs.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsBroadcastReceiverTest {
  private static final String PREFIX = "com.lorletix.ovrmonitormetricsservice.";

  /**
   * Sends the intent to every registered receiver and then idles, so the receiver has finished
   * before the caller asserts; asserting straight after sendBroadcast could read the settings from
   * before the broadcast.
   */
  private static void broadcast(Intent intent) {
    RuntimeEnvironment.getApplication().sendBroadcast(intent);
    ServiceHelper.idle();
  }

  private static void broadcast(String action) {
    broadcast(new Intent(PREFIX + action));
  }

  @Test
  public void eachActionFamilyChangesItsSettings() throws Exception {
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    // The frame-rate stat number. It is sent once as its decimal text and later by the name
    // average_frame_rate, and both forms must reach the same stat.
    int fps = ovrMetric.METRIC_AVERAGE_FRAME_RATE;

    // Graphs and stats: by name, by number as text or int, or in the data string.
    broadcast(new Intent(PREFIX + "ENABLE_GRAPH").putExtra("stat", "app_gpu_time_microseconds"));
    assertTrue(settings.isGraphEnabled(ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS));
    broadcast(new Intent(PREFIX + "DISABLE_GRAPH").putExtra("stat", String.valueOf(fps)));
    assertFalse(settings.isGraphEnabled(fps));
    broadcast("DISABLE_GRAPHS");
    assertFalse(settings.isGraphsEnabled());
    broadcast("ENABLE_GRAPHS");
    assertTrue(settings.isGraphsEnabled());
    broadcast(new Intent(PREFIX + "ENABLE_STAT").putExtra("stat",
        ovrMetric.METRIC_PHASE_SYNC_WAIT_TIME_MICROSECONDS));
    assertTrue(settings.isStatEnabled(ovrMetric.METRIC_PHASE_SYNC_WAIT_TIME_MICROSECONDS));
    // Here the stat name travels in the intent's data URI instead of an extra, and the explicit
    // class sends the intent to SettingsBroadcastReceiver directly.
    broadcast(new Intent(PREFIX + "ENABLE_STAT", Uri.parse("average_frame_rate"))
        .setClass(RuntimeEnvironment.getApplication(), SettingsBroadcastReceiver.class));
    assertTrue(settings.isStatEnabled(fps));
    // METRIC_MAX_AGGREGATED lies outside the range 0 to METRIC_MAX_AGGREGATED - 1 that the second
    // test enables, so this DISABLE_STAT must change nothing and the frame-rate stat stays on.
    broadcast(new Intent(PREFIX + "DISABLE_STAT").putExtra("stat", ovrMetric.METRIC_MAX_AGGREGATED));
    assertTrue(settings.isStatEnabled(fps));
    broadcast(new Intent(PREFIX + "DISABLE_STAT").putExtra("stat", "average_frame_rate"));
    assertFalse(settings.isStatEnabled(fps));
    broadcast("DISABLE_STATS");
    assertFalse(settings.isStatsEnabled());
    broadcast("ENABLE_STATS");
    assertTrue(settings.isStatsEnabled());

    // The overlay, with its placement in int or float extras.
    broadcast(new Intent(PREFIX + "ENABLE_OVERLAY").putExtra("headlocked", false)
        .putExtra("scale", 2).putExtra("distance", 1.5f).putExtra("pitch", -100).putExtra("yaw", 45f));
    assertTrue(settings.isOverlayEnabled());
    assertFalse(settings.isOverlayHeadLocked());
    assertEquals(2.0f, settings.getOverlayScale(), 1e-6f);
    assertEquals(1.5f, settings.getOverlayDistance(), 1e-6f);
    // Pitch was sent as -100 and reads back as -90, so the receiver limits it. Scale and pitch
    // arrive as int extras and distance and yaw as floats, and both kinds are taken.
    assertEquals(-90.0f, settings.getOverlayPitch(), 1e-6f);
    assertEquals(45.0f, settings.getOverlayYaw(), 1e-6f);
    broadcast("DISABLE_OVERLAY");
    assertFalse(settings.isOverlayEnabled());

    // The CSV: turning it off also stops the recordings under way.
    broadcast("ENABLE_CSV");
    assertTrue(settings.isRecordingMetricsEnabled());
    // One metrics packet for the package makes the aggregator open an active record, which records
    // because CSV is on; the returned time is not used.
    long time = ServiceHelper.send(ServiceHelper.bind(), "com.example.game", "{\"average_frame_rate\":72}");
    HistoryRecord record = MetricAggregator.getActiveRecord("com.example.game");
    assertTrue(record.isRecording());
    broadcast("DISABLE_CSV");
    assertFalse(settings.isRecordingMetricsEnabled());
    // The record obtained before DISABLE_CSV has stopped too, so the switch reaches records
    // already open, not only new ones.
    assertFalse(record.isRecording());

    // Screenshots.
    broadcast(new Intent(PREFIX + "ENABLE_DROPPED_FRAME_SCREENSHOT").putExtra("count", 5).putExtra("time", 20));
    assertTrue(settings.isDroppedFrameScreenshotEnabled());
    assertEquals(5, settings.getDroppedFrameCountLimit());
    assertEquals(20, settings.getDroppedFrameTimeLimit());
    broadcast("DISABLE_DROPPED_FRAME_SCREENSHOT");
    assertFalse(settings.isDroppedFrameScreenshotEnabled());
    broadcast(new Intent(PREFIX + "ENABLE_LOW_FPS_SCREENSHOT").putExtra("threshold", 40).putExtra("cooldown", 60));
    assertTrue(settings.isLowFpsScreenshotEnabled());
    assertEquals(40, settings.getLowFpsScreenshotThreshold());
    // The cooldown was sent as 60 but reads 30, so the stored cooldown is limited, while the
    // threshold of 40 is kept as sent.
    assertEquals(30, settings.getLowFpsScreenshotCooldown());
    broadcast("DISABLE_LOW_FPS_SCREENSHOT");
    assertFalse(settings.isLowFpsScreenshotEnabled());
    broadcast("DISABLE_OVERLAY_CAPTURE");
    assertFalse(settings.isOverlayCaptureAllowed());
    broadcast("ENABLE_OVERLAY_CAPTURE");
    assertTrue(settings.isOverlayCaptureAllowed());
    broadcast(new Intent(PREFIX + "TAKE_SCREENSHOT").putExtra("width", 640).putExtra("height", 480));
    // TAKE_SCREENSHOT at 640 by 480 leaves exactly one file, which holds only if the screenshot
    // folder had none before this test.
    assertEquals(1, new File(MetricAggregator.getScreenshotFolder()).listFiles().length);

    // The preset, and the data service.
    broadcast("ENABLE_PRESET_ADVANCED_PLUS_GPU");
    assertTrue(settings.isStatEnabled(ovrMetric.METRIC_FOVEATION_LEVEL));
    // The preset replaces the enabled stats rather than adding to them: foveation level comes on
    // while the phase-sync stat enabled earlier in this test goes off.
    assertFalse(settings.isStatEnabled(ovrMetric.METRIC_PHASE_SYNC_WAIT_TIME_MICROSECONDS));
    broadcast("DISABLE_DATA_SERVICE");
    // The data service switch is read back from a static flag on OVRMonitorMetricsServiceBase, not
    // from the settings object.
    assertFalse(OVRMonitorMetricsServiceBase.isDataServiceActive());
    broadcast("ENABLE_DATA_SERVICE");
    assertTrue(OVRMonitorMetricsServiceBase.isDataServiceActive());
  }

  @Test
  public void logStateWritesTheSettingsInChunksBetweenStartAndEnd() throws Exception {
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    // Every stat below METRIC_MAX_AGGREGATED is turned on so the settings JSON is long enough to
    // be split across several chunks.
    for (int stat = 0; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
      settings.enableStat(stat, true);
    }
    // The receiver logs under its name with the long extra appended, so the extra 42L gives this
    // tag.
    String tag = "SettingsBroadcastReceiver.Info.42";
    broadcast(new Intent(PREFIX + "LOG_STATE").putExtra("tag", 42L));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
    // The log lines arrive after broadcast returns. This loop polls up to 250 times at 20 ms,
    // about 5 seconds, until the last line is End::. If that line never comes, the asserts below
    // fail.
    for (int wait = 0; wait < 250 && (logs.isEmpty() || !"End::".equals(logs.get(logs.size() - 1).msg)); wait++) {
      Thread.sleep(20);
      logs = ShadowLog.getLogsForTag(tag);
    }

    assertEquals("Start::", logs.get(0).msg);
    assertEquals("End::", logs.get(logs.size() - 1).msg);
    // More than three lines means Start::, End:: and at least two chunks, so the split really
    // happened.
    assertTrue(logs.size() > 3);
    StringBuilder json = new StringBuilder();
    for (ShadowLog.LogItem chunk : logs.subList(1, logs.size() - 1)) {
      // Each chunk holds at most 2048 characters, and the chunks in order must join into exactly
      // asJSONString's output.
      assertTrue(chunk.msg.length() <= 2048);
      json.append(chunk.msg);
    }
    assertEquals(settings.asJSONString(RuntimeEnvironment.getApplication()), json.toString());
    assertTrue(new JSONObject(json.toString()).getJSONArray("stats").length() > 100);
  }
}
