package dorvonex.com.oculus.os.telemetry;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the headset OS telemetry service (see README): it writes each reported event to
 * the log under the tag "UnifiedTelemetry" instead of sending it.
 */
public class UnifiedTelemetryLogger {
  private static final String TAG = "UnifiedTelemetry";
  private static UnifiedTelemetryLogger sInstance;

  private UnifiedTelemetryLogger() {}

  public static synchronized UnifiedTelemetryLogger getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new UnifiedTelemetryLogger();
    }
    return sInstance;
  }

  public void reportEvent(AnalyticsEvent event, boolean immediate) {
    Log.i(TAG, event.toString());
  }
}
