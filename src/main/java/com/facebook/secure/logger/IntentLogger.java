package com.facebook.secure.logger;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

/** Interface that logs Intents handled by the Secure framework. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public interface IntentLogger {

  /**
   * Logs an Intent for the given endpoint.
   *
   * @param endpointName Name of the endpoint doing the logging.
   * @param intent Intent to be logged.
   */
  void logIntent(final String endpointName, @Nullable final Intent intent);

  /**
   * Logs an Intent for the given endpoint together with whether it was allowed or denied.
   *
   * @param endpointName Name of the endpoint doing the logging.
   * @param subEndpointName Optional name of the sub-endpoint.
   * @param status Status can be one of allow, deny, or fail_open.
   * @param intent Intent to be logged.
   */
  void logIntent(
      final String endpointName,
      @Nullable final String subEndpointName,
      @Nullable final @Status String status,
      @Nullable final Intent intent);

  /**
   * Logs an Intent for the given endpoint together with whether it was allowed or denied. By
   * default the reason is dropped.
   *
   * @param endpointName Name of the endpoint doing the logging.
   * @param subEndpointName Optional name of the sub-endpoint.
   * @param status Status can be one of allow, deny, or fail_open.
   * @param intent Intent to be logged.
   * @param reason Optional reason for the status.
   */
  default void logIntent(
      final String endpointName,
      @Nullable final String subEndpointName,
      @Nullable final @Status String status,
      @Nullable final Intent intent,
      @Nullable final String reason) {
    // The reason is dropped here and only the four-argument overload is called. An implementation
    // that needs the reason must override this method. Otherwise every call that supplies a reason
    // logs exactly what the four-argument call would log, and the reason is lost.
    logIntent(endpointName, subEndpointName, status, intent);
  }

  /** Holds the statuses that can be passed on logIntent */
  @interface Status {
    /** Status passed if the Intent call was allowed to launch the target Component. */
    String ALLOW = "allow";
    /** Status passed if the Intent call was denied to launch the target Component. */
    String DENY = "deny";
    /** Status passed if the Intent call was let through because the framework failed open. */
    String FAIL_OPEN = "fail_open";
  }
}
