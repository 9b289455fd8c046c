/*
 * Captures an app's current frame through FrameCapture, optionally paints the performance overlay
 * onto its top left corner, and saves the result as a JPEG at quality 90 under a path built from
 * the current time and the app name.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.lorletix.ovrmonitormetricsservice.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import dorvonex.vr.FrameCapture;

/**
 * Saves what an app shows in VR as a JPEG in the screenshot folder.
 */
public class ScreenshotUtility {
  private static final String TAG = "ScreenshotUtility";

  /**
   * Captures width by height pixels of the app's frame. A non-null overlay is drawn over the frame's
   * top left corner; null means the captured frame already holds the overlay.
   */
  public static void takeScreenshot(String appName, int width, int height, PerfDebugOverlay overlay) {
    Bitmap frame = FrameCapture.capture(appName, width, height);
    if (overlay != null) {
      overlay.UpdateTexture((texture, textureWidth, textureHeight, displayedWidth, displayedHeight,
          textureUpdateCount) -> {
        // Only the displayed part is copied, with textureWidth as the stride. The filter swaps red
        // and blue back, because the texture holds them exchanged.
        Bitmap overlayBitmap = Bitmap.createBitmap(texture, 0, textureWidth, displayedWidth,
            displayedHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(PerfDebugOverlay.GetBgraColorFilter());
        new Canvas(frame).drawBitmap(overlayBitmap, 0, 0, paint);
      });
    }

    String path = MetricAggregator.getScreenshotPath(new Date(Clock.now()), null, appName, null);
    File file = new File(path);
    // Missing folders are created first; a failure to write is logged and not thrown.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
      Log.i(TAG, "Saved screenshot " + path);
    } catch (IOException e) {
      Log.e(TAG, "Failed to save screenshot " + path, e);
    }
  }
}
