package com.lorletix.ovrmonitormetricsservice.rendering;

/**
 * Overlay renderer with a native backend; Backend lists the graphics API pairings it can name.
 */
public interface NativeOverlayRenderer extends OverlayRenderer {
    /* rendering backend to use */
    enum Backend { VRAPI_GLES, OPENXR_VULKAN }
}
