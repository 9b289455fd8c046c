/*
 * Central gate for features whose support depends on the device. isSupported maps each value to a
 * runtime check; both current values require a userdebug build.
 */
package com.lorletix.ovrmonitormetricsservice;

import com.lorletix.ovrmonitormetricsservice.device.DeviceProperties;

// A place for feature-specific logic to live that cannot easily live in feature-specific places.

public enum Feature {
  // These are currently marked as userdebug, align these if more relaxing restrictions are needed.
  OPENXR_VULKAN_NATIVE_RENDERING,
  TAA_STATS;

  /**
   * A value without a case falls through to false.
   */
  public static boolean isSupported(Feature feature) {
    switch (feature) {
      case OPENXR_VULKAN_NATIVE_RENDERING:
        return DeviceProperties.isUserdebugBuild();
      case TAA_STATS:
        return DeviceProperties.isUserdebugBuild();
    }

    // Default
    return false;
  }
}
