/*
 * Holds the string names for telemetry events and the keys of their extras. TelemetryHelper
 * reports every event under the single name LOGGER_EVENT_NAME and puts the specific event name and
 * its data in the extras KEY_EVENT_NAME and KEY_EVENT_DATA, so the remaining constants are values
 * for those extras rather than event names of their own.
 */
package com.lorletix.ovrmonitormetricsservice.telemetry;

public class TelemetryConstants {
  /**
   * Outer event name carried by every event TelemetryHelper.logEvent reports; changing it changes
   * the name on all of them.
   */
  public static final String LOGGER_EVENT_NAME = "oculus_ovr_metrics_tool_log_event";
  /** Event extra keys */
  public static final String KEY_EVENT_NAME = "event_name";

  /**
   * Extra holding the data array; TelemetryHelper omits it when logEvent gets a null array.
   */
  public static final String KEY_EVENT_DATA = "event_data";

  public static final String EVENT_MAIN_ACTIVITY_LAUNCHED = "main_activity_launched";
  public static final String EVENT_INIT_NATIVE_RENDER = "init_nativerender";
  /**
   * Values for the data extra rather than names: logEvent(EVENT_SETTING_HEAD_LOCK, EVENT_DATA_ON)
   * reports event_name "setting_head_lock" with event_data ["on"].
   */
  public static final String EVENT_DATA_ON = "on";
  public static final String EVENT_DATA_OFF = "off";

  // Config Change Events
  public static final String EVENT_SETTING_RECORDING_METRICS = "setting_recording_metrics";

  public static final String EVENT_SETTING_DISPLAY_DEBUG_DATA = "setting_display_debug_data";
  public static final String EVENT_SETTING_DISPLAY_TIMESTAMP = "setting_display_timestamp";
  public static final String EVENT_SETTING_DISPLAY_APP_NAME = "setting_display_app_name";
  public static final String EVENT_SETTING_DISPLAY_PLAY_TIME = "setting_display_play_time";
  public static final String EVENT_SETTING_HEAD_LOCK = "setting_head_lock";

  public static final String EVENT_SETTING_PERSISTENT_OVERLAY = "setting_persistent_overlay";
  public static final String EVENT_SETTING_TIMESTAMP_PER_FRAME = "setting_timestamp_per_frame";

  public static final String EVENT_SETTING_STATS_OVERLAY = "setting_stats_overlay";
  public static final String EVENT_SETTING_GRAPHS_OVERLAY = "setting_graphs_overlay";

  public static final String EVENT_SETTING_CAPTURE_OVERLAY = "setting_capture_overlay";

  public static final String EVENT_SETTING_STATS_OVERRIDE_SORT_ORDER =
      "setting_stats_override_sort_order";
  public static final String EVENT_SETTING_GRAPHS_OVERRIDE_SORT_ORDER =
      "setting_graphs_override_sort_order";
  /**
   * Low-FPS and dropped-frame names come in groups: a screenshot switch plus its threshold and
   * cooldown, or its seconds and count.
   */
  public static final String EVENT_SETTING_LOW_FPS_SCREENSHOT = "setting_low_fps_screenshot";

  public static final String EVENT_SETTING_LOW_FPS_THRESHOLD = "setting_low_fps_threshold";
  public static final String EVENT_SETTING_LOW_FPS_COOLDOWN = "setting_low_fps_cooldown";

  public static final String EVENT_SETTING_DROPPED_FRAME_SCREENSHOT =
      "setting_dropped_frame_screenshot";
  public static final String EVENT_SETTING_DROPPED_FRAME_SECONDS =
      "setting_dropped_frame_seconds";
  public static final String EVENT_SETTING_DROPPED_FRAME_COUNT = "setting_dropped_frame_count";

  /**
   * Show and hide are separate names for each metric kind rather than one name with on/off data.
   */
  public static final String EVENT_SETTING_STAT_METRIC_SHOW = "setting_stat_metric_show";
  public static final String EVENT_SETTING_STAT_METRIC_HIDE = "setting_stat_metric_hide";
  public static final String EVENT_SETTING_GRAPH_METRIC_SHOW = "setting_graph_metric_show";
  public static final String EVENT_SETTING_GRAPH_METRIC_HIDE = "setting_graph_metric_hide";

  // Event sent when a record is created
  public static final String EVENT_RECORD_CREATED = "record_created";
  // Event sent when a CSV file is saved
  public static final String EVENT_CSV_FILE_SAVED = "csv_file_saved";
  // Event sent when a CSV file is opened
  public static final String EVENT_CSV_FILE_OPENED = "csv_file_opened";
  // Metrics service heartbeat event
  public static final String EVENT_METRICS_SERVICE_HEARTBEAT = "metrics_service_heartbeat";

  public static final String EVENT_SETTING_APP_STATS_HIDDEN = "setting_app_stats_hidden";
  // Event sent when app metric list defined
  public static final String EVENT_APP_METRICS_DEFINED = "app_metrics_defined";

  // broadcast events
  public static final String EVENT_BROADCAST_RECEIVER_TRIGGERED = "broadcast_receiver_triggered";

  /**
   * The broadcast_ names repeat the setting_ names for low FPS threshold and cooldown, head lock,
   * dropped frame seconds and count, and stat and graph metric show and hide, so the two sources
   * can be told apart in the event_name extra.
   */
  public static final String EVENT_BROADCAST_LOW_FPS_THRESHOLD = "broadcast_low_fps_threshold";
  public static final String EVENT_BROADCAST_LOW_FPS_COOLDOWN = "broadcast_low_fps_cooldown";
  public static final String EVENT_BROADCAST_HEAD_LOCK = "broadcast_head_lock";

  public static final String EVENT_BROADCAST_DROPPED_FRAME_SECONDS =
      "broadcast_dropped_frame_seconds";
  public static final String EVENT_BROADCAST_DROPPED_FRAME_COUNT = "broadcast_dropped_frame_count";

  public static final String EVENT_BROADCAST_STAT_METRIC_SHOW = "broadcast_stat_metric_show";
  public static final String EVENT_BROADCAST_STAT_METRIC_HIDE = "broadcast_stat_metric_hide";
  public static final String EVENT_BROADCAST_GRAPH_METRIC_SHOW = "broadcast_graph_metric_show";
  public static final String EVENT_BROADCAST_GRAPH_METRIC_HIDE = "broadcast_graph_metric_hide";

  // quickset event
  public static final String EVENT_QUICKSET_ENABLED = "quickset_enabled";
}
