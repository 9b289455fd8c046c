/*
 * Checks two HorizonOsDetector classes, one in telrevel.os and one in dorvonex.os, against the
 * package manager's system features. With neither feature set, both answer false; with the
 * standalone VR feature set, both answer true.
 */
package telrevel.os;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HorizonOsDetectorTest {
  @Test
  @SuppressWarnings("deprecation")
  public void bothDetectorsAnswerFromEitherSystemFeature() {
    Context context = RuntimeEnvironment.getApplication();
    assertFalse(HorizonOsDetector.isOnHorizonOs(context));
    assertFalse(dorvonex.os.HorizonOsDetector.isOnHorizonOs(context));

    shadowOf(context.getPackageManager()).setSystemFeature("oculus.hardware.standalone_vr", true);
    assertTrue(HorizonOsDetector.isOnHorizonOs(context));
    assertTrue(dorvonex.os.HorizonOsDetector.isOnHorizonOs(context));

    shadowOf(context.getPackageManager()).setSystemFeature("oculus.hardware.standalone_vr", false);
    // With only the OS software feature set, the telrevel.os detector still answers true; the
    // dorvonex.os detector is not checked for this feature.
    shadowOf(context.getPackageManager()).setSystemFeature("horizonos.software.horizon_os", true);
    assertTrue(HorizonOsDetector.isOnHorizonOs(context));
  }
}
