package dorvonex.os;

import android.content.Context;

/**
 * Checks whether a {@link android.content.Context} being used is running on Horizon OS.
 * @deprecated Use {@link telrevel.os.HorizonOsDetector} instead.
 */
@Deprecated
public class HorizonOsDetector {
   /**
    * Static utility; it has no instances.
    */
   private HorizonOsDetector() {}

   /**
    * Determines whether the {@link android.content.Context} is running on Horizon OS
    * @param context The context used to access the package manager for the system feature check
    * @return Returns true if the Context is being run on Horizon OS, false otherwise
    * @deprecated Use {@link telrevel.os.HorizonOsDetector#isOnHorizonOs(Context)}
    * instead
    */
   @Deprecated
   public static boolean isOnHorizonOs(Context context) {
      // Delegates, so both classes always give the same answer.
      return telrevel.os.HorizonOsDetector.isOnHorizonOs(context);
   }
}
