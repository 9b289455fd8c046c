/*
 * Opens the options screen and checks that each switch and slider writes its value to
 * LocalSettingsConfig. The overlay preview is also expected to grow when the app name is shown.
 * The overlay is first given a record and an event, so that the preview has an app name to draw.
 * Pausing the activity must then carry the settings into shared preferences.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OptionsSettingsTest {
  /**
   * Reads the height of the preview's bitmap; the preview must be visible, and its drawable must
   * be a BitmapDrawable, or the cast fails.
   */
  private static int previewHeight(MainActivity activity) {
    ImageView preview = activity.findViewById(R.id.perfDebugPreview);
    assertEquals(View.VISIBLE, preview.getVisibility());
    return ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight();
  }

  @Test
  public void switchesAndSlidersWriteTheirSettingsAndThePreviewFollows() {
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    // The record's CSV path is never written in this test; the record and the empty event only
    // give the overlay something to show.
    HistoryRecord record = new HistoryRecord(new Date(1000), null, "com.example.game", null, "unused.csv");
    DataEvent event = new DataEvent(2000, ovrMetric.METRIC_MAX_AGGREGATED);
    record.addEvent(event);
    settings.getPerfDebugOverlay().Update(record, event);
    ActivityController<MainActivity> controller = Screens.start();
    MainActivity activity = controller.get();
    shadowOf(activity).clickMenuItem(R.id.options);
    Screens.idle();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.optionView).getVisibility());

    int before = previewHeight(activity);
    // Showing the app name adds a line to the preview, so its bitmap gets taller.
    activity.findViewById(R.id.showAppName).performClick();
    assertTrue(settings.isAppNameEnabled());
    assertTrue(previewHeight(activity) > before);

    activity.findViewById(R.id.showOverlay).performClick();
    assertTrue(settings.isOverlayEnabled());
    TextView path = activity.findViewById(R.id.recordedMetricsPath);
    // The recorded-metrics path stays hidden until recording is on; it then shows a path inside
    // the metrics log folder.
    assertEquals(View.GONE, path.getVisibility());
    activity.findViewById(R.id.recordMetrics).performClick();
    assertTrue(settings.isRecordingMetricsEnabled());
    assertEquals(View.VISIBLE, path.getVisibility());
    assertTrue(path.getText().toString().contains(MetricAggregator.getMetricLogFolder()));

    ((SeekBar) activity.findViewById(R.id.overlayScaleSlider)).setProgress(10);
    // Progress 10 is expected to give a scale of 2.0, shown as "2.0"; below, progress 29 gives a
    // threshold of 30, one above the progress.
    assertEquals(2.0f, settings.getOverlayScale(), 1e-4f);
    assertEquals("2.0", ((TextView) activity.findViewById(R.id.overlayScaleValue)).getText());
    ((SeekBar) activity.findViewById(R.id.lowFpsThresholdSlider)).setProgress(29);
    assertEquals(30, settings.getLowFpsScreenshotThreshold());

    // Head lock narrows pitch and yaw to +-35 degrees.
    SeekBar pitch = activity.findViewById(R.id.overlayPitchSlider);
    // The overlay starts head locked here, and the pitch slider then spans 70, plus and minus 35.
    // Unlocking widens pitch to 180 and leaves yaw at 360.
    assertTrue(settings.isOverlayHeadLocked());
    assertEquals(70, pitch.getMax());
    activity.findViewById(R.id.overlayHeadLock).performClick();
    assertFalse(settings.isOverlayHeadLocked());
    assertEquals(180, pitch.getMax());
    assertEquals(360, ((SeekBar) activity.findViewById(R.id.overlayYawSlider)).getMax());

    // Pausing is what writes the settings to the named preferences file, so the overlay switch
    // reads back as true there.
    controller.pause();
    assertTrue(activity.getSharedPreferences("ovrmonitormetricsservice_preferences",
        Context.MODE_PRIVATE).getBoolean("overlay_enabled", false));
  }
}
