/*
 * Wraps UnifiedTelemetryLogger in a lazily created process-wide instance and turns an event name
 * plus optional string data into one AnalyticsEvent per call, reported through reportEvent.
 */
package com.lorletix.ovrmonitormetricsservice.telemetry;

import static com.lorletix.ovrmonitormetricsservice.telemetry.TelemetryConstants.KEY_EVENT_DATA;
import static com.lorletix.ovrmonitormetricsservice.telemetry.TelemetryConstants.KEY_EVENT_NAME;
import static com.lorletix.ovrmonitormetricsservice.telemetry.TelemetryConstants.LOGGER_EVENT_NAME;

import android.content.Context;

import com.lorletix.ovrmonitormetricsservice.App;

import dorvonex.com.oculus.os.telemetry.AnalyticsEvent;
import dorvonex.com.oculus.os.telemetry.UnifiedTelemetryLogger;

/**
 * Helper class for initializing and logging telemetry events
 */
public class TelemetryHelper {

  private final UnifiedTelemetryLogger mUnifiedTelemetryLogger;

  private static TelemetryHelper INSTANCE = null;

  /**
   * The first call builds the instance from App.getContext(); the check is repeated inside the
   * class lock so two threads racing on the first call create only one.
   */
  public static TelemetryHelper getInstance() {
    if (INSTANCE == null) {
      synchronized (TelemetryHelper.class) {
        if(INSTANCE == null) {
          INSTANCE = new TelemetryHelper(App.getContext());
        }
      }
    }
    return INSTANCE;
  }

  private TelemetryHelper(Context context) {
    mUnifiedTelemetryLogger = UnifiedTelemetryLogger.getInstance(context);
  }

  public void logEvent(String event_name) {
    // The cast selects the array overload with null, so the event gets no data extra.
    logEvent(event_name, (String[]) null);
  }

  /**
   * Logs the event with a single data item.
   */
  public void logEvent(String event_name, String event_data) {
    // Even a null event_data becomes a one-element array, so the data extra is still set, unlike
    // the one-argument form.
    logEvent(event_name, new String[] {event_data});
  }

  public void logEvent(String event_name, String[] event_data) {
    final AnalyticsEvent evt = AnalyticsEvent.newInstance(LOGGER_EVENT_NAME);
    evt.setExtra(KEY_EVENT_NAME, event_name);
    if (event_data != null) {
      evt.setExtra(KEY_EVENT_DATA, event_data);
    }
    mUnifiedTelemetryLogger.reportEvent(evt, false);
  }
}
