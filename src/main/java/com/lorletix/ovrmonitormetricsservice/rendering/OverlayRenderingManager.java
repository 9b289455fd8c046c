/*
 * Creates a single LayerOverlayRenderer when the class loads and hands the same instance to every
 * caller, typed as OverlayRenderer.
 */
package com.lorletix.ovrmonitormetricsservice.rendering;

/**
 * Holds the one overlay renderer of the app.
 */
public class OverlayRenderingManager {
    private static final OverlayRenderer sRenderer = new LayerOverlayRenderer();

    private OverlayRenderingManager() {}

    public static OverlayRenderer get() {
        return sRenderer;
    }
}
