package com.lorletix.ovrmonitormetricsservice.device;

/**
 * The DevicePropertiesNative interface.
 *
 * This interface should provide device properties we can access natively.
 */

class DevicePropertiesNative {
    /**
     * The size fields start at 0 and devceType starts at null until they are assigned.
     */
    public DeviceType devceType;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int recommendedEyeBufferWidth = 0;
    public int recommendedEyeBufferHeight = 0;
}
