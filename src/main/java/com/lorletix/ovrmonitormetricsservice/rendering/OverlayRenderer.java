package com.lorletix.ovrmonitormetricsservice.rendering;

/**
 * Shows, hides and reports an overlay; the frame-rate hint is optional to implement.
 */
public interface OverlayRenderer {

    /**
     * Frame rates in frames per second, typed short to match setOverlayFrameRateHint.
     */
    short FRAME_RATE_DEFAULT = 10;
    short FRAME_RATE_HIGH = 120;

    void showOverlay();

    void hideOverlay();

    boolean isOverlayVisible();

    /* no-op by default; implementations may override it. */
    default void setOverlayFrameRateHint(short fps) {}
}
