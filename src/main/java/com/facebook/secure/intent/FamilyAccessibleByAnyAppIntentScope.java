package com.facebook.secure.intent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.facebook.annotations.DoNotOptimize;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.secure.intent.plugins.IntentScope;
import com.facebook.secure.logger.Reporter;
import com.facebook.secure.packagemanager.PackageInfoCompat;
import com.facebook.secure.packagemanager.PackageManagerCompat;
import com.facebook.secure.trustedapp.AppVerifier;
import com.facebook.secure.trustedapp.TrustedApp;
import com.facebook.secure.trustedapp.TrustedAppHelper;
import com.facebook.secure.trustedapp.exception.PackageNameNotFoundException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * This intent scope only allows intents targeting exported components supplied by a Facebook
 * family app that are not guarded by a signature or privileged permission.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class FamilyAccessibleByAnyAppIntentScope extends BaseIntentScope {

  /**
   * Tag attached to every report this scope sends.
   */
  private static final String TAG = "FamilyAccessibleByAnyAppIntentScope";

  public FamilyAccessibleByAnyAppIntentScope(
      LaunchEnforcement launchEnforcement, Reporter reporter, ChooserConfig chooserConfig) {
    super(launchEnforcement, reporter, chooserConfig);
  }

  @Override
  public IntentScope.ScopeType getScopeType() {
    return IntentScope.ScopeType.FAMILY_ACCESSIBLE_BY_ANY_APP;
  }

  @Override
  public boolean getSharingIdentityEnabled() {
    // Sharing identity is always off for this scope.
    return false;
  }

  @Override
  @Nullable
  public Intent enforceActivityIntent(
      Intent intent, Context callerActivity, @Nullable String callerDomain) {
    // Use the activities matching an intent filter, otherwise fall back to launchable activities
    List<ActivityInfo> activities = filterActivityByMatchingIntentFilter(intent, callerActivity);
    // Launchable activities are only a fallback, used when no intent filter matches at all.
    if (activities.isEmpty()) {
      activities = filterLaunchableActivity(intent, callerActivity);
    }
    // filter out unwanted activity
    Iterator<ActivityInfo> it = activities.iterator();
    while (it.hasNext()) {
      ActivityInfo activityInfo = it.next();
      // A target must be both reachable by any app and owned by a family app. Removing through the
      // iterator keeps the list edited in place while looping.
      if (!isEndpointAccessibleByAnyApp(
          intent, callerActivity, activityInfo, activityInfo.permission)) {
        it.remove();
        continue;
      }
      if (!isEndpointFromFamilyApp(callerActivity, activityInfo.applicationInfo)) {
        it.remove();
      }
    }
    return enforceIntent(intent, callerActivity, activities);
  }

  @Override
  @Nullable
  public Intent enforceServiceIntent(
      Intent serviceIntent, Context callerActivity, @Nullable String callerDomain) {
    // This scope only handles activities. Services, receivers, broadcasts and providers throw, so
    // callers must not route them here.
    throw new UnsupportedOperationException();
  }

  @Override
  @Nullable
  public Intent enforceReceiverIntent(
      Intent receiverIntent, Context callerActivity, BroadcastReceiver receiver,
      @Nullable String callerDomain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<Intent> enforceBroadcastIntent(
      Intent broadcastIntent, Context callerActivity, @Nullable String callerDomain) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean enforceContentProvider(String name, Context callerContext) {
    throw new UnsupportedOperationException();
  }

  @Nullable
  private Intent enforceIntent(
      Intent intent,
      Context callerActivity,
      List<? extends ComponentInfo> components) {
    // With nothing left, the intent goes out unchanged only when the scope is open everywhere.
    // Otherwise null blocks the launch.
    if (components.isEmpty()) {
      // There are no matching family, public components. Fail the validation unless the scope
      // is open everywhere.
      reporter.report(TAG, "No matching family, public components.", null);
      return isOpenEverywhere() ? intent : null;
    }
    // Set flag instruct plugin callback to skip validation
    intent.putExtra("CI_SKIP_CALLER_FROM_ACTIVITY", true);

    // A chooser appears only for two or more targets. A single target always falls through to an
    // explicit component.
    if (mChooserConfig == ChooserConfig.SHOW_CHOOSER && components.size() > 1) {
      // Multiple valid targets, and the config asks for a chooser
      return createChooserIntent(getIntentsForTrustedComponents(components, intent));
    }

    // sort the components as a stable then pick the first one
    Collections.sort(components, new ComponentInfoStableSortComparator());
    ComponentInfo componentInfo = components.get(0);
    if (components.size() > 1) {
      // By default, use the first component after the sort. If multiple matches are found
      // pick the component that matches desired config:
      // get the first component with different signature for OTHER_APP_FIRST
      // get the first component with same signature for SAME_APP_FIRST
      for (ComponentInfo info : components) {
        // A signature check that throws counts as same signature. Such a component is never picked
        // under OTHER_APP_FIRST. If no component fits the config, the first one after the sort is
        // kept.
        boolean diffSignature = isDifferentSignatureComponent(info, callerActivity);
        if (diffSignature && mChooserConfig == ChooserConfig.OTHER_APP_FIRST) {
          componentInfo = info;
          break;
        }

        if (!diffSignature && mChooserConfig == ChooserConfig.SAME_APP_FIRST) {
          componentInfo = info;
          break;
        }
      }
    }

    // Pinning the explicit component keeps the intent on the target that was just vetted.
    ComponentName newComponent = new ComponentName(componentInfo.packageName, componentInfo.name);
    intent.setComponent(newComponent);
    return intent;
  }

  /**
   * Checks that the {@link ApplicationInfo} passed in belongs to an application that is a trusted
   * family app.
   *
   * @param context - Context
   * @param info - Application info
   * @return boolean - true when the application is a Facebook family app
   */
  private boolean isEndpointFromFamilyApp(Context context, @Nullable ApplicationInfo info) {
    TrustedApp trustedApp = TrustedAppHelper.createAllFBFamilyTrustedApp();
    // A component without application info is hidden.
    if (info == null) {
      return false;
    }

    try {
      return trustedApp.isAppIdentityTrusted(info.uid, context);
    } catch (PackageNameNotFoundException exception) {
      // App cannot be found in the system. Hide this component from the results.
      return false;
    }
  }

  /**
   * Checks that the {@link ComponentInfo} passed in was created from an application with different
   * signature.
   *
   * @param componentInfo - component info
   * @return boolean - true when the application has different signature
   */
  private boolean isDifferentSignatureComponent(ComponentInfo componentInfo, Context context) {
    boolean isSameSignature;
    try {
      isSameSignature = AppVerifier.verifySameSignature(context, componentInfo.packageName);
    } catch (SecurityException exception) {
      reporter.report(TAG, "Error verifying the signature for " + componentInfo.packageName,
          exception);
      return false;
    }
    return !isSameSignature;
  }

  private boolean isEndpointAccessibleByAnyApp(
      Intent intent,
      Context callingContext,
      ComponentInfo componentInfo,
      @Nullable String permission) {
    // Any failure here returns false, which hides the component.
    if (componentInfo.exported) {
      // The component is exported. If we don't require any permissions, early out.
      if (permission == null) {
        return true;
      }
      int perm;
      try {
        // It should be safe to pass in 0 as flags because data we need is always returned
        perm =
            PackageManagerCompat.getPermissionInfo(callingContext, permission, /* flags */ 0)
                .protectionLevel;
      } catch (PackageManager.NameNotFoundException e) {
        // A permission unknown to the system is treated as not accessible.
        return false;
      }
      // Check the permission protection level and make sure it's not signature related
      int protectionSignature = PermissionInfo.PROTECTION_SIGNATURE;
      int protectionPrivileged;
      // PROTECTION_FLAG_PRIVILEGED is only read on API 23 and up. Older releases use
      // signatureOrSystem instead.
      if (isOnOrAboveApi23()) {
        protectionPrivileged = Api23Utils.getProtectionFlagPrivileged();
      } else {
        protectionPrivileged = PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM;
      }
      // A level counts when all bits of the mask are set. Dangerous (1) passes. Signature (2) and
      // signatureOrSystem (3) are both rejected because 2 & 2 == 2 and 3 & 2 == 2.
      boolean isSignatureOrPrivileged =
          (perm & protectionSignature) == protectionSignature
              || (perm & protectionPrivileged) == protectionPrivileged;
      return !isSignatureOrPrivileged;
    }

    // Component is not exported.
    return false;
  }

  static boolean isOnOrAboveApi23() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  @DoNotOptimize
  @RequiresApi(Build.VERSION_CODES.M)
  private static class Api23Utils {
    public static int getProtectionFlagPrivileged() {
      return PermissionInfo.PROTECTION_FLAG_PRIVILEGED;
    }
  }

  @Override
  protected boolean isPackageWithinScope(Context context, PackageInfoCompat info) {
    // A package without application info is out of scope.
    if (info.applicationInfo == null) {
      return false;
    }
    return isEndpointFromFamilyApp(context, info.applicationInfo);
  }
}
