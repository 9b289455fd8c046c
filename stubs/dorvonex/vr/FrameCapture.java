package dorvonex.vr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Stand-in for the headset's capture of the frame an app shows in VR (see README): no VR app
 * renders here, so the frame is plain dark, and the compositor's visible layers (the overlay's
 * CompositorLayer) are drawn over it at its top left, as the headset's compositor would.
 */
public class FrameCapture {
  private FrameCapture() {}

  public static Bitmap capture(String packageName, int width, int height) {
    Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    frame.eraseColor(Color.DKGRAY);
    Canvas canvas = new Canvas(frame);
    for (CompositorLayer layer : CompositorLayer.getLayers()) {
      if (layer.isVisible()) {
        canvas.drawBitmap(layer.getFrame(), 0, 0, null);
      }
    }
    return frame;
  }
}
