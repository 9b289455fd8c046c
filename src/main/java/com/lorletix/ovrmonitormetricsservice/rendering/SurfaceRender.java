/*
 * Copies pixel frames into a Bitmap and draws it, scaled, onto an Android Surface. Each
 * renderFrame call hands this object to mPerfDebugOverlay.UpdateTexture; updateTexture copies a
 * frame only when its update index changes and marks the bitmap dirty, and renderFrame posts the
 * bitmap only while it is dirty. stop and shutdownRendering clear mRunning under mMutex, after
 * which renderFrame returns false; shutdownRendering also releases the surface.
 */
package com.lorletix.ovrmonitormetricsservice.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.lorletix.ovrmonitormetricsservice.PerfDebugOverlay;

public class SurfaceRender implements  PerfDebugOverlay.TextureReceiver {
    public static final String TAG = "SurfaceRender";

    Object mMutex = new Object();
    Surface mSurface;
    int mWidth;
    int mHeight;
    /**
     * Starts at -1, so the first frame is copied unless its index is also -1.
     */
    int mLastUpdateIndex;
    boolean mRunning;
    Bitmap mBitmap;
    /**
     * Set by every getBitmap call, even one returning null, and cleared by renderFrame.
     */
    boolean mBitmapDirty;
    boolean mUseHardwareRender;
    Paint mPaint;

    PerfDebugOverlay mPerfDebugOverlay;

    SurfaceRender(Surface surface, PerfDebugOverlay perfDebugOverlay, int width, int height, boolean hardwareRender) {
        mSurface = surface;
        mRunning = true;
        mWidth = width;
        mHeight = height;
        mUseHardwareRender = hardwareRender;
        mLastUpdateIndex = -1;
        mPaint = new Paint();
        mPaint.setAntiAlias(false);
        mPaint.setFilterBitmap(false);
        mPaint.setColorFilter(PerfDebugOverlay.GetBgraColorFilter());
        // SRC replaces surface pixels, alpha included, instead of blending; with filtering off,
        // scaling is done without smoothing.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        mPerfDebugOverlay = perfDebugOverlay;
    }

    public void stop() {
        synchronized (mMutex) {
            Log.d(TAG, "[" + this + "] Stop Called.");
            mRunning = false;
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    public int getWidth()  {
        return mWidth;
    }
    public int getHeight() {
        return mHeight;
    }

    private Bitmap getBitmap(int bitmap_width, int bitmap_height) {
        if (mBitmap == null) {
            // Aspect ratios are compared by cross-multiplying: a 1024x512 surface accepts 512x256
            // (1024*256 == 512*512) but not 512x512. A size change drops the old bitmap and
            // returns null; the next call at that size creates the new one.
            if (mWidth * bitmap_height == mHeight * bitmap_width && bitmap_width > 0 && bitmap_height > 0) {
                mBitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
            }
        } else if (bitmap_width != mBitmap.getWidth() || bitmap_height != mBitmap.getHeight()) {
            // Bitmap object is invalid.
            mBitmap = null;
        }
        mBitmapDirty = true;
        return mBitmap;
    }

    public void updateTexture(int[] textureBuffer, int texture_width, int texture_height, int bitmap_width, int bitmap_height, int update_index) {
        if (mLastUpdateIndex != update_index) {
            Bitmap bitmap = getBitmap(bitmap_width, bitmap_height);
            if (bitmap != null) {
                // Rows in the buffer are texture_width apart, so only the top-left bitmap_width x
                // bitmap_height block is copied; when no bitmap is available mLastUpdateIndex
                // stays unchanged, so the same index is retried on the next call.
                bitmap.setPixels(textureBuffer, 0, texture_width, 0, 0, bitmap_width, bitmap_height);
                mLastUpdateIndex = update_index;
            }
        }
    }

    public void initRendering() {
        Log.i(TAG, "[" + this + "] starting render thread");
    }

    public void shutdownRendering() {
        synchronized (mMutex) {
            Log.d(TAG, "[" + this + "] Shutdown Rendering.");
            mRunning = false;
            try {
                // Release errors are ignored so shutdown still logs its exit.
                mSurface.release();
            } catch (Exception e) {
            }
        }
        Log.i(TAG, "[" + this + "] exiting");
    }

    /**
     * Returns false when stopped, when there is no surface, after a size mismatch left mBitmap
     * null, or when drawing fails; it returns true otherwise, including frames with nothing new to
     * draw.
     */
    public boolean renderFrame() {
        Surface surface = null;
        synchronized (mMutex) {
            if (!mRunning) {
                Log.d(TAG, "[" + this + "] Not running, shutting down render thread");
                return false;
            }
            surface = mSurface;
        }
        if (surface == null) {
            return false;
        }

        mPerfDebugOverlay.UpdateTexture(this);

        if (mBitmapDirty) {
            mBitmapDirty = false;
            if (mBitmap == null) {
                Log.d(TAG, "[" + this + "] Canvas dimensions changed, updating surface.");
                return false;
            }
            if (!renderImage(surface, mBitmap)) {
                return false;
            }
        }
        return true;
    }

    private boolean renderImage(Surface surface, Bitmap bmp) {
        Canvas canvas;
        if (!surface.isValid()) {
            Log.d(TAG, "[" + this + "] Surface is invalid");
            return false;
        }
        try {
            // lockHardwareCanvas needs API 23; otherwise lockCanvas(null) locks the whole surface.
            if (mUseHardwareRender && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                canvas = surface.lockHardwareCanvas();
            else
                canvas = surface.lockCanvas(null);
        } catch (Exception e) {
            Log.i(TAG, "[" + this + "] Failed to lock canvas: " + e.toString());
            return false;
        }

        if (canvas == null) {
            Log.i(TAG, "[" + this + "] Canvas is null!");
            return false;
        }

        try {
            // The whole bitmap is stretched to the surface, e.g. 512x256 doubled to 1024x512.
            final Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            final Rect dst = new Rect(0, 0, mWidth, mHeight);
            canvas.drawBitmap(bmp, src, dst, mPaint);
        } catch (Exception e) {
            Log.i(TAG, "[" + this + "]  Failed to draw bitmap: " + e.toString());
            return false;
        }

        try {
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            Log.i(TAG, "[" + this + "] Failed to unlock canvas: " + e.toString());
            return false;
        }
        return true;
    }
}
