package dorvonex.vr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the headset's VR compositor layer (see README): a quad that the compositor shows in
 * front of the user, with the Surface that its content is drawn to. Here the Surface draws into a
 * Bitmap that holds the last posted frame, and the pose, size and visibility are kept, not shown.
 */
public class CompositorLayer {
  private static final List<CompositorLayer> sLayers = new ArrayList<>();

  private final String mBackend;
  private final Bitmap mFrame;
  private final Surface mSurface = new LayerSurface();
  private volatile boolean mVisible;
  private volatile boolean mDestroyed;
  private volatile int mFrameCount;
  private volatile float[] mPose = new float[5];

  /** Creates a hidden layer of width by height pixels, composited through the named backend. */
  public CompositorLayer(String backend, int width, int height) {
    mBackend = backend;
    mFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    synchronized (sLayers) {
      sLayers.add(this);
    }
  }

  /** The layers that exist now, as the compositor sees them. */
  public static List<CompositorLayer> getLayers() {
    synchronized (sLayers) {
      return new ArrayList<>(sLayers);
    }
  }

  public Surface getSurface() {
    return mSurface;
  }

  /**
   * Places the layer: its scale, its distance in meters, its pitch and yaw in degrees, and whether
   * it follows the head (1) or stays in the world (0).
   */
  public void setPose(float scale, float distance, float pitch, float yaw, boolean headLocked) {
    mPose = new float[] {scale, distance, pitch, yaw, headLocked ? 1 : 0};
  }

  public float[] getPose() {
    return mPose.clone();
  }

  public void setVisible(boolean visible) {
    mVisible = visible;
  }

  public boolean isVisible() {
    return mVisible && !mDestroyed;
  }

  public String getBackend() {
    return mBackend;
  }

  public int getFrameCount() {
    return mFrameCount;
  }

  /** A copy of the last frame posted to the Surface. */
  public synchronized Bitmap getFrame() {
    return mFrame.copy(Bitmap.Config.ARGB_8888, false);
  }

  public void destroy() {
    mDestroyed = true;
    synchronized (sLayers) {
      sLayers.remove(this);
    }
  }

  private class LayerSurface extends Surface {
    @Override
    public boolean isValid() {
      return !mDestroyed;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      // The dirty rect is ignored and locking twice does not throw, unlike Android's Surface.
      return new Canvas(mFrame);
    }

    @Override
    public Canvas lockHardwareCanvas() {
      return new Canvas(mFrame);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
      mFrameCount++;
    }

    /**
     * release() does nothing in this stub, so isValid() stays true until destroy(), unlike
     * Android's Surface, where it turns false after release().
     */
    @Override
    public void release() {
    }
  }
}
