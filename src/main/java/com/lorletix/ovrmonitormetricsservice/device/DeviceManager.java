/*
 * Holds one LocalDevice created at class load; get and getLocal both return that same instance.
 */
package com.lorletix.ovrmonitormetricsservice.device;

/**
 * The device singleton
 */

public class DeviceManager {

    private static LocalDevice localDevice = new LocalDevice();

    static public LocalDevice get() {
        return localDevice;
    }

    static public LocalDevice getLocal() {
        return localDevice;
    }

}
