/*
 * Narrows the any-app intent scope: it reports the in-app browser scope type and supplies a fixed
 * allowlist of two extra keys, inheriting all other enforcement.
 */
package com.facebook.secure.intent;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.secure.intent.plugins.IntentScope;
import com.facebook.secure.logger.Reporter;

import java.util.Set;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class InAppBrowserIntentScope extends AccessibleByAnyAppIntentScope {
  /**
   * Set.of gives an immutable set, so callers of getAllowedExtras cannot change the allowlist.
   */
  private static final Set<String> ALLOWLISTED_EXTRA =
      Set.of(
          "EXTRA_IAB_CONTEXT",
          "BrowserLiteIntent.EXTRA_ZONE_POLICY");

  public InAppBrowserIntentScope(LaunchEnforcement launchEnforcement, Reporter reporter) {
    super(launchEnforcement, reporter);
  }

  @Override
  @Nullable
  protected Set<String> getAllowedExtras() {
    return ALLOWLISTED_EXTRA;
  }

  @Override
  public IntentScope.ScopeType getScopeType() {
    return IntentScope.ScopeType.IN_APP_BROWSER;
  }
}
