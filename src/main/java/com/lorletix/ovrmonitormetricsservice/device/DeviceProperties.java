/*
 * Holds the headset's type and display sizes, filled once when the class is first used. The static
 * block loads native-lib before calling readDeviceProperties, which fills a DevicePropertiesNative
 * whose values are then copied into the constants.
 */
package com.lorletix.ovrmonitormetricsservice.device;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemProperties;

/**
 * Properties of the headset the service runs on. The device type and display sizes are read once,
 * from native code, into a DevicePropertiesNative.
 */
@SuppressLint("MissingSoLoaderLibrary")
public class DeviceProperties {
    public static final DeviceType DEVICE_TYPE;
    public static final int DEVICE_SCREEN_WIDTH;
    public static final int DEVICE_SCREEN_HEIGHT;
    public static final int DEVICE_RECOMMENDED_EYEBUFFER_HEIGHT;

    static {
        System.loadLibrary("native-lib");
        DevicePropertiesNative properties = new DevicePropertiesNative();
        readDeviceProperties(properties);
        // A missing device type becomes DeviceType.Unknown, so DEVICE_TYPE is never null.
        DEVICE_TYPE = properties.devceType != null ? properties.devceType : DeviceType.Unknown;
        DEVICE_SCREEN_WIDTH = properties.screenWidth;
        DEVICE_SCREEN_HEIGHT = properties.screenHeight;
        DEVICE_RECOMMENDED_EYEBUFFER_HEIGHT = properties.recommendedEyeBufferHeight;
    }

    private DeviceProperties() {}

    /**
     * Returns the system property's value, or "" when it is unset.
     */
    public static String getSystemProperty(String key) {
        return SystemProperties.get(key);
    }

    public static boolean isUserdebugBuild() {
        // Compares Build.TYPE exactly, so only builds of type "userdebug" count.
        return "userdebug".equals(Build.TYPE);
    }

    private static native void readDeviceProperties(DevicePropertiesNative properties);
}
