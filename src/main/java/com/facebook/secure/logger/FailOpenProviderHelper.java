package com.facebook.secure.logger;

import com.facebook.infer.annotation.Nullsafe;

import javax.annotation.Nullable;

/**
 * Helper class that makes Secure framework fail open at runtime by setting the global {@link
 * FailOpenProvider} object.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class FailOpenProviderHelper {

  /**
   * Volatile so a provider set on one thread is seen by checks on other threads.
   */
  @Nullable public static volatile FailOpenProvider provider;

  private FailOpenProviderHelper() {}

  public static boolean isFailOpenEnabled(@Nullable String endpointName) {
    try {
      // Read the volatile field once so the null check and the call use the same provider.
      FailOpenProvider currentProvider = provider;
      return currentProvider != null && currentProvider.isFailOpenEnabled(endpointName);
    } catch (Exception e) {
      return false;
    }
  }
}
