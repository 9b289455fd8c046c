/*
 * Keeps per-app custom metric definitions and their latest values in three concurrent maps keyed
 * by app name. The maps hold the definitions array, a name-to-index lookup, and an atomically
 * replaced int array of values, and a metric's array index is its id in all three. defineMetrics
 * parses a JSON definition and installs or clears all three maps. updateMetrics parses a flat JSON
 * object of name/value pairs and publishes a new copy of the values, and getMetrics copies the
 * current values into a DataEvent after the built-in metrics. Lookups for an unknown app or metric
 * return METRIC_NONE, null or 0.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.util.JsonReader;

import com.lorletix.ovrmonitormetricsservice.log.Log;
import com.lorletix.ovrmonitormetricsservice.telemetry.TelemetryHelper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMetricsManager {
  private static final String TAG = "AppMetricsManager";
  private static final ConcurrentHashMap<String, AppMetric[]> appMetrics =
      new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, HashMap<String, Integer>> appMetricsNameLookup =
      new ConcurrentHashMap<>();
  /**
   * Readers take a whole array from the reference and writers replace it, so a reader never sees a
   * partly applied update.
   */
  private static final ConcurrentHashMap<String, AtomicReference<int[]>> appMetricsValues =
      new ConcurrentHashMap<>();

  /// The default metric ID, when no metric exists.
  public static final int METRIC_NONE = -1;

  public static void defineMetrics(String appName, String json) {
    Log.d(TAG, "defineMetrics with json: " + json);

    List<AppMetric> metrics = new ArrayList<>();

    try {
      // Input must be an object with a Metrics array. On JSONException the entries parsed before
      // the failure are kept, and if there are none the app's metrics are cleared below.
      JSONArray jsonArray = new JSONObject(json).getJSONArray("Metrics");
      for (int i = 0; i < jsonArray.length(); ++i) {
        // Entries that are not objects are skipped, so ids count accepted entries only.
        JSONObject obj = jsonArray.optJSONObject(i);
        if (obj != null) {
          // Read config values
          String name = obj.getString("Name");
          String displayName = obj.getString("DisplayName");
          String group = obj.optString("Group");
          int rangeMin = obj.getInt("RangeMin");
          int rangeMax = obj.getInt("RangeMax");
          // Example: RangeMin 0, RangeMax 100 and GraphMin 50 with no GraphMax give a graph range
          // of 50..100.
          int graphMin = obj.optInt("GraphMin", rangeMin);
          int graphMax = obj.optInt("GraphMax", rangeMax);
          float redPercent = (float) obj.optDouble("RedPercent", 0.0);
          float greenPercent = (float) obj.optDouble("GreenPercent", 0.0);
          boolean showGraph = obj.optBoolean("ShowGraph", true);
          boolean showStat = obj.optBoolean("ShowStat", true);

          // Correct values
          // Value range
          if (graphMin >= graphMax) {
            graphMin = rangeMin;
            graphMax = rangeMax;
          }

          AppMetric metric =
              new AppMetric(
                  name,
                  displayName,
                  group,
                  rangeMin,
                  rangeMax,
                  graphMin,
                  graphMax,
                  redPercent,
                  greenPercent,
                  showGraph,
                  showStat);
          metrics.add(metric);
        }
      }
    } catch (JSONException ex) {
      Log.e(TAG, "Failed to defineMetrics Json: " + json, ex);
    }

    // Reached both for an empty Metrics array and for a parse failure before the first entry.
    if (metrics.isEmpty()) {
      // No config values, cleaning caches.
      Log.d(TAG, "Clean App metrics for " + appName);
      appMetricsNameLookup.remove(appName);
      appMetricsValues.remove(appName);
      appMetrics.remove(appName);
    } else {
      // Create the name lookup table. It is filled before it is published, and after the values
      // that its indices point into.
      HashMap<String, Integer> metricsNameLookup = new HashMap<>();
      for (int i = 0; i < metrics.size(); ++i) {
        // A duplicate name maps to its last index, so the earlier entry keeps its slot but can
        // never be updated by name.
        metricsNameLookup.put(metrics.get(i).getName(), i);
      }

      // Create the values holder, with a value of zero-initialized
      int[] metricsValues = new int[metrics.size()];

      AtomicReference<int[]> metricsValuesRef = new AtomicReference<>();
      metricsValuesRef.set(metricsValues);
      // Redefining an app resets all its values to zero, since a fresh holder replaces the old
      // one.
      appMetricsValues.put(appName, metricsValuesRef);
      appMetricsNameLookup.put(appName, metricsNameLookup);

      // Configure the metrics.
      appMetrics.put(appName, metrics.toArray(new AppMetric[metrics.size()]));

      String[] event_data = {appName};
      // The telemetry event is sent only when at least one metric was defined.
      TelemetryHelper.getInstance().logEvent("app_metrics_defined", event_data);
    }
  }

  public static void updateMetrics(String app, String activity, String metricsJson) {
    // Updates for apps that have not defined metrics are dropped without logging.
    if ((app == null)
        || (!appMetricsNameLookup.containsKey(app))
        || (metricsJson == null)
        || (metricsJson.length() == 0)) {
      return;
    }

    HashMap<String, Integer> metricsNameLookup = appMetricsNameLookup.get(app);
    try (JsonReader reader = new JsonReader(new StringReader(metricsJson))) {
      reader.beginObject();
      // Works on a clone so the published array is never written in place. Names missing from the
      // lookup are ignored, and unmentioned metrics keep their old value. Example: values [5, 7]
      // with {"b": 9}, where b maps to 1, become [5, 9].
      int[] metricsValues = appMetricsValues.get(app).get().clone();
      while (reader.hasNext()) {
        String name = reader.nextName();
        // A non-numeric value or a nested object throws, and the catch then drops the whole update
        // because the copy was never published.
        int value = reader.nextInt();

        Integer metric = metricsNameLookup.get(name);
        if (metric != null) {
          metricsValues[metric] = value;
        }
      }

      // The copy is published before endObject, so a failure there does not undo the update.
      appMetricsValues.get(app).set(metricsValues);
      reader.endObject();
    } catch (IOException | NumberFormatException | IllegalStateException ex) {
      Log.e(TAG, "Failed to parse metrics Json: " + metricsJson, ex);
    }
  }

  /**
   * Metric i is written to slot METRIC_MAX_AGGREGATED + i. The event's stats count must cover
   * those slots, otherwise setStat throws.
   */
  public static void getMetrics(String app, String activity, DataEvent evt) {
    if ((app == null) || (!appMetricsValues.containsKey(app))) {
      return;
    }

    int[] metricsValues = appMetricsValues.get(app).get();
    for (int i = 0; i < metricsValues.length; ++i) {
      evt.setStat(i + ovrMetric.METRIC_MAX_AGGREGATED, metricsValues[i]);
    }
  }

  /**
   * Returns the metric's index in the app's arrays, or METRIC_NONE (-1) for an unknown app or
   * name.
   */
  public static int getMetricId(String app, String metricName) {
    int metric_id = METRIC_NONE;
    if ((app == null) || (!appMetricsNameLookup.containsKey(app))) {
      return metric_id;
    }

    HashMap<String, Integer> metricsNameLookup = appMetricsNameLookup.get(app);
    Integer metric = metricsNameLookup.get(metricName);
    if (metric != null) {
      metric_id = metric;
    }
    return metric_id;
  }

  public static AppMetric getMetricDefinition(String app, String metricName) {
    // An unknown name resolves to -1, which the id overload rejects by returning null.
    return getMetricDefinition(app, getMetricId(app, metricName));
  }

  public static AppMetric getMetricDefinition(String app, int id) {
    if ((app == null) || (!appMetrics.containsKey(app))) {
      return null;
    }

    AppMetric[] metrics = appMetrics.get(app);
    if ((id < 0) || (id >= metrics.length)) {
      return null;
    }

    return metrics[id];
  }

  public static String getMetricName(String app, int id) {
    if ((app == null) || (!appMetrics.containsKey(app))) {
      return null;
    }

    AppMetric[] metrics = appMetrics.get(app);
    if ((id < 0) || (id >= metrics.length)) {
      return null;
    }

    return metrics[id].getName();
  }

  public static String getMetricDisplayName(String app, int id) {
    if ((app == null) || (!appMetrics.containsKey(app))) {
      return null;
    }

    AppMetric[] metrics = appMetrics.get(app);
    if ((id < 0) || (id >= metrics.length)) {
      return null;
    }

    return metrics[id].getDisplayName();
  }

  /**
   * Returns 0 for a null or unknown app.
   */
  public static int getMetricsCount(String app) {
    if ((app == null) || (!appMetrics.containsKey(app))) {
      return 0;
    }

    return appMetrics.get(app).length;
  }
}
