/*
 * Keeps one process-wide connection to an external metrics service and forwards the app's metrics,
 * metric definitions and debug strings to it. All state is static and guarded by sMutex. bind
 * counts callers, and only the first bind checks that the service is installed and starts the
 * Android binding; shutdown undoes one bind and unbinds when the count reaches zero. Each
 * forwarding call is a no-op until the connection callback has set the interface. Any
 * RemoteException or SecurityException clears sServiceEnabled, which makes later calls skip the
 * service until the last shutdown resets it.
 */
package com.lorletix.metrics;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Date;
import java.util.List;

// This class allows clients to re-use one connection to OVRMetricsTool.
public class OVRMetricsToolClient {
  private static final String TAG = OVRMetricsToolClient.class.getSimpleName();

  private static final String METRICS_SERVICE_NAME = "com.lorletix.ovrmonitormetricsservice";
  /**
   * Both constants read by getMetricsServiceBindingIntent are compile-time constants and are
   * inlined, so they are already set even though they are declared below this initializer.
   */
  private static final Intent METRICS_SERVICE_BINDING_INTENT = getMetricsServiceBindingIntent();
  /**
   * Compared against the installed package's versionCode in the one-argument isServiceAvailable.
   */
  private static final int MINIMUM_METRICS_SERVICE_VERSION = 14;
  private static final String METRICS_SERVICE_ACTIVITY_NAME = "MetricsService";
  private static final String METRICS_SERVICE_ACTIVITY_FULL_NAME =
      METRICS_SERVICE_NAME + "." + METRICS_SERVICE_ACTIVITY_NAME;
  private static final int INVALID_PID = -1;
  private static final String EMPTY_METRICS_DEFINITION = "{\"Metrics\":[]}";
  private static final String ERROR_SERVICE_NOT_BOUND = "Service not bound";
  /**
   * True only while a bindService call has succeeded and has not yet been undone; unbind does
   * nothing while this is false.
   */
  private static boolean shouldUnbindFromService = false;
  private static final Object sMutex = new Object();
  private static OVRMonitorMetricsServiceInterface sServiceInterface = null;
  /**
   * Cached versionCode of the service package; -1 means it has not been looked up yet, and
   * shutdown resets it to -1.
   */
  private static int sServiceVersion = -1;
  /**
   * Cleared by any failed remote call; once false, every call skips the service until the last
   * shutdown sets it back to true.
   */
  private static boolean sServiceEnabled = true;
  /**
   * An empty string means the last connect succeeded; disconnect and unbind only overwrite it when
   * it is empty, so the first real error is kept.
   */
  private static String sServiceError = ERROR_SERVICE_NOT_BOUND;
  /**
   * Number of bind calls not yet matched by shutdown; a bind that fails takes back its own
   * increment.
   */
  private static int sServiceRefCount = 0;
  private static String sPackageName = null;
  private static String sActivityName = null;
  /**
   * Set on the first successful connection and never reset, so onAppConnected is sent at most once
   * per process, not on reconnects.
   */
  private static int sPid = INVALID_PID;
  private static boolean sHasAppMetrics = false;
  /**
   * Holds the last definition passed to the public defineAppMetrics, so it can be replayed
   * whenever a connection is made.
   */
  private static String sAppMetricsDefJson = EMPTY_METRICS_DEFINITION;

  private static Intent getMetricsServiceBindingIntent() {
    ComponentName component =
        new ComponentName(METRICS_SERVICE_NAME, METRICS_SERVICE_ACTIVITY_FULL_NAME);
    Intent intent = new Intent();
    intent.setComponent(component);
    return intent;
  }

  private static boolean isServiceBound() {
    synchronized (sMutex) {
      return sServiceInterface != null;
    }
  }

  private static final ServiceConnection sServiceConnection =
      new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          synchronized (sMutex) {
            // Ignores a repeated connect callback so the app-connected notice and the definition
            // replay are not sent twice.
            if (null != sServiceInterface) {
              // Already connected
              return;
            }

            Log.d(
                TAG,
                "Connected to metrics service from " + sPackageName + "/" + sActivityName);
            sServiceInterface = OVRMonitorMetricsServiceInterface.Stub.asInterface(service);

            // A null result means no usable interface; the error is recorded and the connection
            // stays unset.
            if (null == sServiceInterface) {
              sServiceError = "Failed to connect to service";
              Log.e(TAG, sServiceError);
              return;
            }

            if (INVALID_PID == sPid) {
              sPid = android.os.Process.myPid();
              try {
                sServiceInterface.onAppConnected(sPackageName, sActivityName);
              } catch (Exception e) {
                // Ignored; older service builds may not provide onAppConnected
              }
            }

            sServiceError = "";

            // Replays the cached definition on each new connection. This works while holding
            // sMutex because Java monitors are reentrant.
            if (sHasAppMetrics && sPackageName != null) {
              defineAppMetrics(sPackageName, sAppMetricsDefJson);
            }
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          synchronized (sMutex) {
            Log.d(
                TAG,
                "Disconnected from metrics service for "
                    + ((sPackageName != null) ? sPackageName : ""));
            // Only the interface is cleared; the binding and ref count stay, so a later reconnect
            // runs onServiceConnected again.
            sServiceInterface = null;
            if (sServiceError.equals("")) {
              // Only set the error for disconnect if there was not an error previously
              sServiceError = "Service disconnected";
            }
          }
        }
      };

  /**
   * Yields a name only for Activity contexts; for an anonymous Activity subclass the simple name
   * is empty, so null is returned.
   */
  private static String getActivity(Context context) {
    String className = null;
    if (context instanceof Activity) {
      className = ((Activity) context).getClass().getSimpleName();
      if (!className.isEmpty()) {
        return className;
      }
    }
    return null;
  }

  // Binds the metrics service specifically to this package
  public static void bind(Context context) {
    synchronized (sMutex) {
      // Example: the first bind raises the count to 1 and binds; a second bind raises it to 2 and
      // only counts, so two shutdown calls are needed before unbinding.
      sServiceRefCount++;
      if (1 == sServiceRefCount) {
        if (!isServiceAvailable(context)) {
          sServiceError = "Metrics service not available";
          sServiceRefCount--; // since there is no service to unbind, decrement service ref count
          return;
        }

        sPackageName = context.getPackageName();
        sActivityName = getActivity(context);
        Log.d(TAG, "Try binding to metrics service");
        // bindService returns true when a binding now exists that must later be released, even if
        // the connection callback never arrives.
        shouldUnbindFromService =
            context.bindService(METRICS_SERVICE_BINDING_INTENT, sServiceConnection, Context.BIND_AUTO_CREATE);

        if (!shouldUnbindFromService) {
          sServiceRefCount--; // since there is no service to unbind, decrement service ref count
          sServiceError = "Failed to bind to service";
        }
      }
    }
  }

  /**
   * Releases the binding but leaves the ref count, sHasAppMetrics and the cached definition alone,
   * so a later bind replays the same definition.
   */
  private static void unbind(Context context) {
    synchronized (sMutex) {
      if (shouldUnbindFromService) {
        Log.d(TAG, "unbind from metrics service");
        if (sHasAppMetrics) {
          // Clears the app metrics definition on the service before unbinding.
          defineAppMetrics(context.getPackageName(), EMPTY_METRICS_DEFINITION);
        }
        context.unbindService(sServiceConnection);
        shouldUnbindFromService = false;
        sServiceInterface = null;
        sPackageName = null;
        sActivityName = null;
        if (sServiceError.equals("")) {
          // Only set the error for unbind if there was not an error previously
          sServiceError = ERROR_SERVICE_NOT_BOUND;
        }
      }
    }
  }

  // Returns true if metrics updated, false otherwise.
  public static boolean updateMetrics(Context context, String metricsJson) {
    synchronized (sMutex) {
      // When the service is enabled but not yet connected, nothing is sent and true is returned.
      boolean serviceEnabled = sServiceEnabled;
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          serviceEnabled =
              sServiceInterface.updateMetrics3(
                  sPackageName, sActivityName, new Date().getTime(), metricsJson);
        } catch (RemoteException e) {
          Log.d(TAG, "RemoteException, Can't send updated metrics to metrics service: ", e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          Log.d(TAG, "SecurityException, Can't send updated metrics to metrics service: ", e);
          sServiceEnabled = false;
        }
        // A false result from the service is returned but does not disable it; only an exception
        // leads to unbinding here.
        if (!sServiceEnabled) {
          unbind(context);
          serviceEnabled = false;
        }
      }
      return serviceEnabled;
    }
  }

  // Stores the definition for later connections. Returns true if the service is not bound yet,
  // otherwise the result of defining the metrics on the service.
  public static boolean defineAppMetrics(Context context, String json) {
    synchronized (sMutex) {
      // Stored before the bound check so onServiceConnected can send it once a connection exists.
      sHasAppMetrics = true;
      sAppMetricsDefJson = json;
      if(!isServiceBound()) {
          return true;
          }
      return defineAppMetrics(context.getPackageName(), json);
      }
    }

  // Returns true if service bound and metrics defined, false otherwise.
  private static boolean defineAppMetrics(String packageName, String json) {
    // Used by the public overload, by the connect callback to replay, and by unbind to clear the
    // definition.
    Log.d(TAG, "defineAppMetrics with json " + json);
    synchronized (sMutex) {
      boolean serviceEnabled = sServiceEnabled;
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          serviceEnabled = sServiceInterface.defineAppMetrics(packageName, json);
        } catch (RemoteException e) {
          sServiceError = "RemoteException, Can't call defineAppMetrics from metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          sServiceError = "SecurityException, Can't call defineAppMetrics from metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        }
        // Unlike the update methods this does not unbind, because it also runs inside
        // onServiceConnected and unbind.
        if (!sServiceEnabled && sPackageName != null) {
          Log.w(TAG, "Service disabled, unbind should be called by the application");
        }
      } else {
        Log.w(
            TAG,
            "defineAppMetrics() failed. sServiceEnabled is " + sServiceEnabled
                + ((sServiceInterface == null) ? ", sServiceInterface is null" : ""));
      }
      return serviceEnabled;
    }
  }

  // Returns true if metrics updated, false otherwise.
  public static boolean updateAppMetrics(Context context, String json) {
    synchronized (sMutex) {
      boolean serviceEnabled = sServiceEnabled;
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          serviceEnabled =
              sServiceInterface.updateAppMetrics2(
                  sPackageName, sActivityName, new Date().getTime(), json);
        } catch (RemoteException e) {
          sServiceError = "RemoteException, Can't call updateAppMetrics from metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          sServiceError = "SecurityException, Can't call updateAppMetrics from metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        }
        if (!sServiceEnabled) {
          unbind(context);
          serviceEnabled = false;
        }
      }
      return serviceEnabled;
    }
  }

  /**
   * Follows the same path as updateAppMetrics: stamps the call with package, activity and current
   * time, and unbinds after a remote failure.
   */
  public static boolean appendCsvDebugString(Context context, String msg) {
    synchronized (sMutex) {
      boolean serviceEnabled = sServiceEnabled;
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          serviceEnabled =
              sServiceInterface.appendCsvDebugString2(
                  sPackageName, sActivityName, new Date().getTime(), msg);
        } catch (RemoteException e) {
          sServiceError = "RemoteException, Can't send debug string to metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          sServiceError = "SecurityException, Can't send debug string to metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        }
        if (!sServiceEnabled) {
          unbind(context);
          serviceEnabled = false;
        }
      }
      return serviceEnabled;
    }
  }

  public static boolean setOverlayDebugString(Context context, String msg) {
    synchronized (sMutex) {
      boolean serviceEnabled = sServiceEnabled;
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          serviceEnabled =
              sServiceInterface.setOverlayDebugString2(
                  sPackageName, sActivityName, new Date().getTime(), msg);
        } catch (RemoteException e) {
          sServiceError = "RemoteException, Can't send debug string to metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          sServiceError = "SecurityException, Can't send debug string to metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        }
        if (!sServiceEnabled) {
          unbind(context);
          serviceEnabled = false;
        }
      }
      return serviceEnabled;
    }
  }

  public static String getLatestEventJson(Context context) {
    String eventString = null;
    synchronized (sMutex) {
      // Returns null when not connected or disabled; a null reply from the service is treated as a
      // failure and disables it.
      if (sServiceEnabled && sServiceInterface != null) {
        try {
          eventString = sServiceInterface.getLatestEventJson(context.getPackageName());
          if (null == eventString) {
            sServiceError = "Unexpected null eventString from metrics service";
            Log.e(TAG, sServiceError);
            sServiceEnabled = false;
          }
        } catch (RemoteException e) {
          sServiceError = "RemoteException, Can't get latest event from metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        } catch (SecurityException e) {
          sServiceError = "SecurityException, Can't get latest event from metrics service";
          Log.e(TAG, sServiceError, e);
          sServiceEnabled = false;
        }
        if (!sServiceEnabled) {
          unbind(context);
        }
      }
    }
    return eventString;
  }

  // Returns true if metrics tool (OMT) is available (i.e. the OVRMonitorMetricsService is
  // present on the device with at least the minimum supported version).
  public static boolean isServiceAvailable(Context context) {
    return isServiceAvailable(context, MINIMUM_METRICS_SERVICE_VERSION);
  }

  // Returns true if metrics tool (OMT) is available (i.e. the OVRMonitorMetricsService is
  // present on the device with a version code >= minVersion).
  public static boolean isServiceAvailable(Context context, int minVersion) {
    // Get version code
    if (sServiceVersion == -1) {
      try {
        List<ResolveInfo> services =
            context
                .getPackageManager()
                .queryIntentServices(METRICS_SERVICE_BINDING_INTENT, 0 /* flags */);
        // When no service resolves, false is returned without caching, so the next call queries
        // the package manager again.
        if ((null != services) && (!services.isEmpty())) {
          // The service exists; use its package version to determine if it can be used.
          PackageInfo packageInfo =
              context
                  .getPackageManager()
                  .getPackageInfo(METRICS_SERVICE_NAME, PackageManager.GET_META_DATA);
          if (null != packageInfo) {
            sServiceVersion = packageInfo.versionCode;
            Log.d(TAG, "Metrics service version: " + sServiceVersion);
          }
        } else {
          // service does not exist at all
          return false;
        }
      } catch (PackageManager.NameNotFoundException e) {
        // The version stays -1, so the check below fails for any non-negative minVersion, such as
        // the default of 14.
        Log.e(TAG, "Failed to get OVRMetricsTool package info: ", e);
      }
    }
    // Example: a cached versionCode of 20 passes the default minimum of 14 but fails a minVersion
    // of 21. Later calls reuse the cached code until shutdown resets it.
    return (sServiceVersion >= minVersion);
  }

  /**
   * Returns the empty string when the last connection succeeded and no error has been recorded
   * since.
   */
  public static String getError() {
    return sServiceError;
  }

  public static void shutdown(Context context) {
    synchronized (sMutex) {
      // Sanity check
      if (sServiceRefCount <= 0) {
        return;
      }

      sServiceRefCount--;
      if (0 == sServiceRefCount) {
        Log.d(TAG, "shutdown");
        // Afterwards availability and the enabled flag are reset, so the next first bind checks
        // the package again.
        unbind(context);
        // Reset so we don't hold onto information about availability.
        sServiceVersion = -1;
        sServiceEnabled = true;
      }
    }
  }

  /**
   * Reads the service package's versionName. Example: "1.23.4" gives 1 for major and 23 for minor.
   * "5" has no minor part and gives -1, and a non-numeric part throws, which is caught and also
   * gives -1.
   */
  public static int getAppVersion(boolean trueIfMajorElseMinor, Context omtContext) {
    try {
      PackageInfo packageInfo =
          omtContext
              .getPackageManager()
              .getPackageInfo(METRICS_SERVICE_NAME, PackageManager.GET_META_DATA);
      if (null != packageInfo) {
        int versionIndex = (trueIfMajorElseMinor) ? 0 : 1;
        // split takes a regular expression, so the dot must be escaped to split on literal dots.
        String[] parts = packageInfo.versionName.split("\\.");
        if (parts.length > versionIndex) {
          return Integer.parseInt(parts[versionIndex]);
        } else {
          Log.e(
              TAG,
              "Failed to get OVRMetricsTool version -- unknown version format: "
                  + packageInfo.versionName);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to get OVRMetricsTool version: ", e);
    }
    return -1;
  }
}
