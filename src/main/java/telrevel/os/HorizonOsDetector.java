package telrevel.os;

import android.content.Context;
import android.content.pm.PackageManager;

/** Checks whether a {@link android.content.Context} being used is running on Horizon OS. */
public final class HorizonOsDetector {

  /**
   * Static utility; it has no instances.
   */
  private HorizonOsDetector() {}

  /**
   * Determines whether the {@link android.content.Context} is running on Horizon OS
   *
   * @param context The context used to access the package manager for the system feature check
   * @return Returns true if the Context is being run on Horizon OS, false otherwise
   */
  public static boolean isOnHorizonOs(Context context) {
    PackageManager pm = context.getPackageManager();
    // Returns true if either system feature is declared. The second feature is queried only when
    // the first is missing.
    return pm.hasSystemFeature("horizonos.software.horizon_os")
            || pm.hasSystemFeature(FEATURE_OCULUS_HARDWARE_STANDALONE_VR);
  }

    private static final String FEATURE_OCULUS_HARDWARE_STANDALONE_VR =
            "oculus.hardware.standalone_vr";
}
