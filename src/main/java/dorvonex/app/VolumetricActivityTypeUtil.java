/*
 * Classifies a package or activity as IMMERSIVE, VOLUME or PANEL by asking PackageManager about
 * its manifest metadata and intent categories. The input string is parsed as a flattened component
 * name; if that fails, it is taken as a bare package name with no activity class. The immersive
 * checks run first, then the VOLUME category query, and PANEL is the fallback when neither
 * matches.
 */
package dorvonex.app;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class VolumetricActivityTypeUtil {
    private static final String INTENT_CATEGORY_VOLUME = "com.lorletix.intent.category.VOLUME";
    private static final String INTENT_CATEGORY_VR = "com.lorletix.intent.category.VR";
    private static final String INTENT_CATEGORY_VR_OPENXR =
            "org.khronos.openxr.intent.category.IMMERSIVE_HMD";

    private static final String METADATA_VR_MODE_DUAL = "dual";
    private static final String METADATA_VR_MODE_KEY = "com.samsung.android.vr.application.mode";
    private static final String METADATA_VR_MODE_VR_ONLY = "vr_only";

    public static VolumetricActivityType getVolumetricActivityType(
            PackageManager packageManager, String packageNameOrComponentName) {
        // unflattenFromString returns null when the string has no '/'. For example,
        // "com.example/.Main" yields package "com.example" and class "com.example.Main", while
        // "com.example" yields null, so the whole string is used as the package name.
        final ComponentName componentName =
                ComponentName.unflattenFromString(packageNameOrComponentName);
        final String packageName = componentName != null
                ? componentName.getPackageName()
                : packageNameOrComponentName;
        final String componentClassName =
                componentName != null ? componentName.getClassName() : null;
        // The immersive check runs before the volume check, so an activity matching both is
        // reported as IMMERSIVE.
        if (isImmersiveActivity(packageManager, componentName, packageName, componentClassName)) {
            return VolumetricActivityType.IMMERSIVE;
        }
        if (isVolumeActivity(packageManager, packageName, componentClassName)) {
            return VolumetricActivityType.VOLUME;
        }
        return VolumetricActivityType.PANEL;
    }

    private static boolean isImmersiveActivity(
            PackageManager packageManager,
            ComponentName componentName,
            String packageName,
            String activityName) {
        // An unknown package or activity throws NameNotFoundException, which is treated as not
        // immersive. The volume query that follows then finds no activities, so the result becomes
        // PANEL.
        try {
            // metaData in PackageItemInfo is only populated if the flag
            // PackageManager.GET_META_DATA is passed into getPackageInfo.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_META_DATA);
            // Application-level metadata marks every activity in the package, so it wins
            // regardless of activityName. The category queries narrow the match to activityName
            // when one is given.
            if (hasLegacyImmersiveActivityMetaData(packageInfo.applicationInfo)
                    || hasOpenXRAppCategories(packageManager, packageName, activityName)) {
                return true;
            }
            // Activity-level metadata can only be read when a full component was supplied; a bare
            // package name relies on the application metadata or the categories.
            if (componentName != null) {
                return hasLegacyImmersiveActivityMetaData(packageManager.getActivityInfo(
                        componentName, PackageManager.GET_META_DATA));
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isVolumeActivity(
            PackageManager packageManager, String packageName, String activityName) {
        return hasActivityCategory(
                packageManager, INTENT_CATEGORY_VOLUME, packageName, activityName);
    }

    /**
     * Returns true if {@code packageItemInfo} has metadata corresponding to a VR Only legacy
     * immersive activity or a dual panel/legacy immersive activity.
     */
    private static boolean hasLegacyImmersiveActivityMetaData(PackageItemInfo packageItemInfo) {
        // metaData stays null when the app or activity declares no meta-data entries.
        if (packageItemInfo == null || packageItemInfo.metaData == null) {
            return false;
        }
        String vrMode = packageItemInfo.metaData.getString(METADATA_VR_MODE_KEY);
        // Only the exact values "vr_only" and "dual" count. Calling equals on the constant makes a
        // missing key, where getString returns null, simply false.
        return METADATA_VR_MODE_VR_ONLY.equals(vrMode) || METADATA_VR_MODE_DUAL.equals(vrMode);
    }

    /**
     * Returns true if {@code packageName} has the {@link #INTENT_CATEGORY_VR} or {@link
     * #INTENT_CATEGORY_VR_OPENXR} category.
     */
    private static boolean hasOpenXRAppCategories(
            PackageManager packageManager, String packageName, String activityName) {
        return hasActivityCategory(packageManager, INTENT_CATEGORY_VR, packageName, activityName)
                || hasActivityCategory(
                        packageManager,
                        INTENT_CATEGORY_VR_OPENXR,
                        packageName,
                        activityName);
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    private static boolean hasActivityCategory(
            PackageManager packageManager,
            String intentCategory,
            String packageName,
            String activityName) {
        final Intent intent = new Intent();
        // setPackage limits resolution to activities of the given package whose intent filters
        // declare this category.
        intent.addCategory(intentCategory);
        intent.setPackage(packageName);
        final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0 /* flags */);
        // With no activity class, any matching activity in the package is enough.
        if (activityName == null || activityName.isEmpty()) {
            return !activities.isEmpty();
        }
        for (ResolveInfo info : activities) {
            // activityInfo.name holds the fully qualified class name, which matches the expanded
            // class name that ComponentName produces.
            if (info.activityInfo != null && activityName.equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }
}
