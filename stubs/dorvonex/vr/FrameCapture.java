package dorvonex.vr;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the headset's capture of the frame an app shows in VR (see README): it answers with
 * a plain dark frame of the asked size, since no VR app renders here.
 */
public class FrameCapture {
  private FrameCapture() {}

  public static Bitmap capture(String packageName, int width, int height) {
    Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    frame.eraseColor(Color.DKGRAY);
    return frame;
  }
}
