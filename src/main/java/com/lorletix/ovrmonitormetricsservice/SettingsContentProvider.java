/*
 * Serves a provider that answers only call(): the method name picks an action that returns the
 * screenshot or metric-log folder, reads or sets the service config, or fetches a unified
 * snapshot. Successful results are merged into a bundle whose Success key starts as true. Any
 * Throwable, including an unknown method or a missing arg, becomes Success=false with the
 * exception message under Error. Every query, insert, update, delete and getType call throws
 * UnsupportedOperationException.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

@SuppressLint("WearableContentProvider")
public class SettingsContentProvider extends ContentProvider {

  private static final String TAG = "OVRMetricsTool-" + SettingsContentProvider.class.getSimpleName();
  /**
   * These method names are the only ones call() accepts; each maps to an action id in the switch
   * below.
   */
  private static final String ACTION_QUERY_SCREENSHOT_DIRECTORY = "QUERY_SCREENSHOT_DIRECTORY";
  private static final String ACTION_QUERY_SAVED_METRICS_DIRECTORY = "QUERY_SAVED_METRICS_DIRECTORY";
  private static final String ACTION_QUERY_SERVICE_CONFIG = "QUERY_SERVICE_CONFIG";
  private static final String ACTION_SET_SERVICE_CONFIG = "SET_SERVICE_CONFIG";
  private static final String ACTION_QUERY_UNIFIED_SNAPSHOT = "QUERY_UNIFIED_SNAPSHOT";
  private static final String ACTION_GET_UNIFIED_SNAPSHOT = "GET_UNIFIED_SNAPSHOT";
  /**
   * Response keys; Success is present in every response from call().
   */
  private static final String KEY_DIRECTORY = "Directory";
  private static final String KEY_CONFIG = "Config";
  private static final String KEY_SNAPSHOT = "Snapshot";
  private static final String KEY_ERROR = "Error";
  private static final String KEY_SUCCESS = "Success";

  @Override
  public boolean onCreate() {
    // Nothing is set up at creation; all work is done per call.
    return true;
  }

  
  @Nullable
  @Override
  public Bundle call(String method, @Nullable String arg, @Nullable Bundle extras) {
    Log.i(TAG, "Received call with method " + method);
    try {
      Bundle response = new Bundle();

      // Stays -1 when no case matches, which selects the unknown-method failure.
      int action_id = -1;

      switch (method) {
        case ACTION_QUERY_SCREENSHOT_DIRECTORY:
          action_id = 0;
          break;
        case ACTION_QUERY_SAVED_METRICS_DIRECTORY:
          action_id = 1;
          break;  
        case ACTION_QUERY_SERVICE_CONFIG:
          action_id = 2;
          break;
        case ACTION_SET_SERVICE_CONFIG:
          action_id = 3;
          break;
        case ACTION_QUERY_UNIFIED_SNAPSHOT:
          action_id = 4;
          break;
        case ACTION_GET_UNIFIED_SNAPSHOT:
          action_id = 5;
          break;
      }
      if(action_id == -1){
        // Thrown inside the try, so the caller gets a failure bundle carrying this message instead
        // of an exception.
        throw new UnsupportedOperationException("Unknown method specified: " + method);
      } 

      else if(action_id == 0) {
        response.putString(KEY_DIRECTORY, MetricAggregator.getScreenshotFolder());
      }

      else if(action_id == 1) {
        response.putString(KEY_DIRECTORY, MetricAggregator.getMetricLogFolder());
      }

      else if(action_id == 2) {
        response.putString(KEY_CONFIG, OVRMonitorMetricsServiceBase.getServiceConfig());
      }

      else if(action_id == 3) {
        // Send config and expect success/failure
        if (arg == null || arg.isEmpty()) {
          // A null or empty arg is rejected before the service is contacted.
          throw new IllegalArgumentException("SET_SERVICE_CONFIG requires a JSON config string as arg");
        }
        boolean success = OVRMonitorMetricsServiceBase.setServiceConfig(arg);
        // This value overrides the true set by returnSuccess, so a rejected config reaches the
        // caller as Success=false with no Error.
        response.putBoolean(KEY_SUCCESS, success);
      }

      else if(action_id == 4) {
        // Request snapshot for a specific app
        if (arg == null || arg.isEmpty()) {
          throw new IllegalArgumentException("QUERY_UNIFIED_SNAPSHOT requires an app package name as arg");
        }
        String snapshot = OVRMonitorMetricsServiceBase.getUnifiedSnapshot(arg);
        response.putString(KEY_SNAPSHOT, snapshot);
      }

      else if(action_id == 5) {
        // Request snapshot; a null arg is passed on as an empty package name
        String targetPackage = (arg != null) ? arg : "";
        // Unlike QUERY_UNIFIED_SNAPSHOT, a missing or empty arg is not rejected here; it is passed
        // on as "".
        String snapshot = OVRMonitorMetricsServiceBase.getUnifiedSnapshot(targetPackage);
        response.putString(KEY_SNAPSHOT, snapshot);
      }

      return returnSuccess(response);
    } catch (Throwable t) {
      // Catching Throwable means Errors as well as exceptions become failure bundles.
      Log.e(TAG, "Error when trying to satisfy content call", t);
      return returnFailure(t);
    }
  }

  private Bundle returnSuccess(Bundle wrappedBundle) {

    Bundle response = new Bundle();
    response.putBoolean(KEY_SUCCESS, true);
    
    // putAll runs after Success=true, so any Success value in the wrapped bundle wins.
    response.putAll(wrappedBundle);

    return response;
  }

  private Bundle returnFailure(Throwable t) {
    Bundle response = new Bundle();

    response.putBoolean(KEY_SUCCESS, false);
    // A message-less exception stores null under Error.
    response.putString(KEY_ERROR, t.getMessage());

    return response;
  }

  @Nullable
  @Override
  public Cursor query(
      Uri uri,
      @Nullable String[] projection,
      @Nullable String selection,
      @Nullable String[] selectionArgs,
      @Nullable String sortOrder) {
    // Only call() serves requests; the CRUD entry points always throw.
    throw new UnsupportedOperationException("Unsupported operation for this provider.");
  }

  @Nullable
  @Override
  public String getType(Uri uri) {
    throw new UnsupportedOperationException("Unsupported operation: this provider is for ADB only.");
  }

  @Nullable
  @Override
  public Uri insert(Uri uri, @Nullable ContentValues contentValues) {
    throw new UnsupportedOperationException("Unsupported operation for this provider.");
  }

  @Override
  public int delete(Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
    throw new UnsupportedOperationException("Unsupported operation for this provider.");
  }

  @Override
  public int update(
      Uri uri,
      @Nullable ContentValues contentValues,
      @Nullable String selection,
      @Nullable String[] selectionArgs) {
    throw new UnsupportedOperationException("Unsupported operation for this provider.");
  }

}
