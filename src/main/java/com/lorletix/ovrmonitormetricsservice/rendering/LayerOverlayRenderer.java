/*
 * One render thread does all the drawing. showOverlay starts it under mMutex unless one is already
 * running, and hideOverlay detaches it under the same lock and interrupts it. The thread's own
 * finally block releases the SurfaceRender and the layer. Pose settings are read on the render
 * thread every pass, so they apply while it runs, and the frame-rate hint arrives through a
 * volatile field. The loop stops on interrupt or once the overlay is switched off in settings.
 */
package com.lorletix.ovrmonitormetricsservice.rendering;

import android.graphics.Point;

import com.lorletix.ovrmonitormetricsservice.PerfDebugOverlay;
import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;
import com.lorletix.ovrmonitormetricsservice.log.Log;
import com.lorletix.ovrmonitormetricsservice.telemetry.TelemetryHelper;

import dorvonex.vr.CompositorLayer;

/**
 * Shows the perf debug overlay on a VR compositor layer while the overlay is enabled. A render
 * thread places the layer from the overlay settings and pushes the overlay's texture through a
 * SurfaceRender onto the layer's Surface at the frame-rate hint; when the texture changes size, it
 * makes a new layer of the new size.
 */
class LayerOverlayRenderer implements NativeOverlayRenderer {
    private static final String TAG = "LayerOverlayRenderer";

    /**
     * Guards mRenderThread only; the frame rate is a volatile field instead because it is simply
     * written by callers and read by the render thread.
     */
    private final Object mMutex = new Object();
    /**
     * Volatile so a hint set from another thread is seen by the render loop at its next sleep.
     */
    private volatile short mFrameRate = FRAME_RATE_DEFAULT;
    /**
     * Null whenever no render thread is registered; read and written only while holding mMutex.
     */
    private Thread mRenderThread;

    @Override
    public void showOverlay() {
        // A show request while the overlay is disabled stops any running thread instead of
        // starting one.
        if (!DeviceManager.getLocal().getSettings().isOverlayEnabled()) {
            hideOverlay();
            return;
        }
        synchronized (mMutex) {
            // Keeps at most one render thread; repeated calls while one runs change nothing.
            if (mRenderThread == null) {
                mRenderThread = new Thread(this::render, "OverlayRender");
                mRenderThread.start();
            }
        }
    }

    @Override
    public void hideOverlay() {
        Thread renderThread;
        // The thread is detached under the lock but interrupted and joined outside it, because
        // render's finally block also takes mMutex; joining while holding the lock would stall
        // that cleanup until the timeout.
        synchronized (mMutex) {
            renderThread = mRenderThread;
            mRenderThread = null;
        }
        if (renderThread != null) {
            renderThread.interrupt();
            try {
                // Waits at most one second; if the thread is still running after that, the method
                // returns anyway, and the thread's finally block will not touch mRenderThread
                // since it is no longer registered there.
                renderThread.join(1000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt status that the join consumed.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public boolean isOverlayVisible() {
        synchronized (mMutex) {
            // True from the moment a thread is registered until hideOverlay detaches it or the
            // render loop ends and clears it.
            return mRenderThread != null;
        }
    }

    @Override
    public void setOverlayFrameRateHint(short fps) {
        mFrameRate = fps;
    }

    private void render() {
        // The overlay object and backend are fixed for the life of this thread; the other settings
        // are read again on every pass.
        LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
        PerfDebugOverlay overlay = settings.getPerfDebugOverlay();
        Backend backend = settings.getPreferredNativeRendererBackend();
        TelemetryHelper.getInstance().logEvent("init_nativerender", backend.name());
        CompositorLayer layer = null;
        SurfaceRender surfaceRender = null;
        try {
            // Interruption from hideOverlay ends the loop here, or throws InterruptedException out
            // of the sleep if it arrives during it.
            while (!Thread.currentThread().isInterrupted() && settings.isOverlayEnabled()) {
                // Null on the first pass and after a size change, when the layer and SurfaceRender
                // are built again together.
                if (surfaceRender == null) {
                    Point size = overlay.GetTextureDimensions();
                    // The layer is sized to the overlay texture as it is at this moment.
                    layer = new CompositorLayer(backend.name(), size.x, size.y);
                    surfaceRender = new SurfaceRender(layer.getSurface(), overlay, size.x, size.y,
                            settings.isHardwareRenderEnabled());
                    surfaceRender.initRendering();
                    layer.setVisible(true);
                }
                // Applied every frame so changes to scale, distance, pitch, yaw or head locking
                // show without restarting the thread.
                layer.setPose(settings.getOverlayScale(), settings.getOverlayDistance(),
                        settings.getOverlayPitch(), settings.getOverlayYaw(),
                        settings.isOverlayHeadLocked());
                if (!surfaceRender.renderFrame()) {
                    // The texture changed size: the next pass makes a layer that fits it.
                    surfaceRender.shutdownRendering();
                    layer.destroy();
                    surfaceRender = null;
                }
                // Integer division: a hint of 72 sleeps 1000 / 72 = 13 ms, one of 90 sleeps 11 ms.
                Thread.sleep(1000 / mFrameRate);
            }
        } catch (InterruptedException e) {
            // Interruption is the normal way to stop, so it is only logged at debug level.
            Log.d(TAG, "Render thread stopped");
        } finally {
            // layer is never null when surfaceRender is set, because both are created in the same
            // pass.
            if (surfaceRender != null) {
                surfaceRender.shutdownRendering();
                layer.destroy();
            }
            synchronized (mMutex) {
                // Clears only this thread's own registration: after hideOverlay it is already null
                // and a newer thread may be registered, which must be left alone; when the loop
                // ends because the overlay was disabled, this lets isOverlayVisible report false
                // and showOverlay start again.
                if (mRenderThread == Thread.currentThread()) {
                    mRenderThread = null;
                }
            }
        }
    }
}
