/*
 * Gives IntentLogger's overloads defaults so a subclass needs only the four-argument logIntent.
 * The two-argument form passes null sub-endpoint and status, and the five-argument form drops the
 * reason.
 */
package com.facebook.secure.logger;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

/** Base class for an Intent Logger. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public abstract class IntentLoggerBase implements IntentLogger {
  @Override
  public void logIntent(final String endpointName, @Nullable final Intent intent) {
    logIntent(endpointName, /* subEndpointName */ null, /* status */ null, intent);
  }

  @Override
  public void logIntent(
      final String endpointName,
      @Nullable final String subEndpointName,
      @Nullable final String status,
      @Nullable final Intent intent,
      @Nullable final String reason) {
    logIntent(endpointName, subEndpointName, status, intent);
  }
}
