package telrevel.os;

import horizonos.os.Build;

import vros.os.VrosBuild;

/**
 * Utility class for checking the Meta VR OS SDK version.
 *
 * <p>This class abstracts the differences between a device running Horizon OS and a device running
 * Meta VR OS, providing a consistent interface for SDK version checking across both platforms.
 */
public final class MetaVrOsSdkVersion {
    private MetaVrOsSdkVersion() {}

    /**
     * Returns true if the current Meta VR OS version is at or above the specified version.
     *
     * @param version The version to check against.
     * @return True if the current Meta VR OS version is at or above the specified version.
     * @throws UnsupportedOperationException if the SDK version is not available on the current
     * Meta VR OS version and the provided version is below 61.
     */
    public static boolean isAtOrAbove(int version) {
        // The OS is identified by which build class fails to load with NoClassDefFoundError.
        try {
            // Check if running on Horizon OS.
            int currentVersion = Build.HorizonOsSdk.getVersion();
            return currentVersion >= version;
        } catch (NoClassDefFoundError e) {
            // Running on Meta VR OS.
            if (version >= 71) {
                return false;
            }
            try {
                return VrosBuild.getSdkVersion() >= version;
            } catch (NoClassDefFoundError e1) {
                // Without VrosBuild, requests of 61 or more answer false and lower ones throw. For
                // example, isAtOrAbove(65) returns false and isAtOrAbove(50) throws.
                if (version >= 61) {
                    return false;
                }
            }
            throw new UnsupportedOperationException(
                    "SDK version not available on this OS version");
        }
    }
}
