/*
 * Builds the VR performance overlay as an array of pixels. Callers feed it data through the Update
 * methods and setting changes through the Enable and Set methods, and each of these only stores
 * state under mMutex and sets mDirty. Drawing happens lazily in GetTextureDimensions or
 * UpdateTexture. There, redraw collects the text lines, graphs and debug lines, sizes a bitmap
 * from their count, draws them, and copies the pixels with red and blue swapped into an array
 * whose height is a power of two. Every read of a setting first looks for a pending change in
 * mChanges and falls back to LocalSettingsConfig.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The performance overlay shown in VR. It decides which stats and graphs show and in which order,
 * keeps the monitored app's latest event, the other apps' latest events in multi-app mode and the
 * overlay debug text, and draws them into a texture that TextureReceivers copy (the VR layer, the
 * options preview, screenshots).
 */
public class PerfDebugOverlay {

  /**
   * Receives the texture: textureWidth is its stride, and the displayed size is the part that
   * holds the overlay. The count rises each time the texture changes.
   */
  public interface TextureReceiver {
    void updateTexture(int[] texture, int textureWidth, int textureHeight, int displayedWidth,
        int displayedHeight, int textureUpdateCount);
  }

  /**
   * The texture is always 512 pixels wide. Every line takes 24 rows and every graph another 64
   * plus 8 of padding, which redraw's height formula must match.
   */
  private static final int WIDTH = 512;
  private static final int PADDING = 8;
  private static final int LINE_HEIGHT = 24;
  private static final int GRAPH_HEIGHT = 64;
  private static final int GRAPH_POINTS = 100;
  private static final int BACKGROUND_COLOR = 0xC0000000;
  private static final String STAT = "stat";
  private static final String GRAPH = "graph";

  /**
   * The texture holds the renderer's byte order, with red and blue in each other's place; this
   * filter swaps them back for views and canvases.
   */
  private static final ColorFilter BGRA_COLOR_FILTER = new ColorMatrixColorFilter(new float[] {
      0, 0, 1, 0, 0,
      0, 1, 0, 0, 0,
      1, 0, 0, 0, 0,
      0, 0, 0, 1, 0,
  });

  private final LocalSettingsConfig mSettings;
  private final Object mMutex = new Object();
  /**
   * The values the settings hand in before they store them, by setting; each one is read in place
   * of the stored setting.
   */
  private final HashMap<String, Object> mChanges = new HashMap<>();
  /**
   * Latest event for each other app and activity in multi-app mode; a new event replaces the
   * previous one for that pair.
   */
  private final HashMap<AppNameActivity, DataEvent> mAppEvents = new HashMap<>();
  private final HashMap<AppNameActivity, String> mAppDebugText = new HashMap<>();
  private HistoryRecord mRecord;
  private DataEvent mEvent;
  private String mAppName;
  private String mAppActivity;
  private String mDebugText;
  /**
   * Starts true so that the first texture request draws once, even before any data arrives.
   */
  private boolean mDirty = true;
  private int mUpdateCount;
  /**
   * mHeight is the drawn height, and mTextureHeight is the power of two that redraw derives from
   * it. mTexture holds WIDTH times mTextureHeight pixels.
   */
  private int mHeight;
  private int mTextureHeight;
  private int[] mTexture = new int[0];

  /** One stat or graph: its value is the event's stat at index. */
  private static class Metric {
    final String label;
    final int index;
    final int priority;
    final int min;
    final int max;
    /**
     * Null for built-in stats, which color() therefore shows in white.
     */
    final AppMetric appMetric;

    Metric(String label, int index, int priority, int min, int max, AppMetric appMetric) {
      this.label = label;
      this.index = index;
      this.priority = priority;
      this.min = min;
      this.max = max;
      this.appMetric = appMetric;
    }
  }

  /** One line of text, with an optional value at its right end. */
  private static class Line {
    final String text;
    final String value;
    final int color;

    Line(String text, String value, int color) {
      this.text = text;
      this.value = value;
      this.color = color;
    }
  }

  public PerfDebugOverlay(LocalSettingsConfig settings) {
    mSettings = settings;
  }

  public static int max(int a, int b) {
    return a > b ? a : b;
  }

  public static ColorFilter GetBgraColorFilter() {
    return BGRA_COLOR_FILTER;
  }

  /** Built-in stats sort in id order. */
  public static int GetDefaultStatSortPriority(int stat) {
    return stat;
  }

  /** An app's metrics sort after every built-in stat, in the order the app defined them. */
  public static int GetDefaultStatSortPriority(String appName, String statName) {
    // A negative id from getMetricId is taken as 0. Example: an app's third metric, id 2, sorts at
    // METRIC_MAX_AGGREGATED + 2.
    return ovrMetric.METRIC_MAX_AGGREGATED + max(AppMetricsManager.getMetricId(appName, statName), 0);
  }

  public static int GetDefaultGraphSortPriority(int stat) {
    return GetDefaultStatSortPriority(stat);
  }

  public static int GetDefaultGraphSortPriority(String appName, String statName) {
    return GetDefaultStatSortPriority(appName, statName);
  }

  public void EnableStats(boolean enabled) {
    // All these setters go through change(), and their keys must match the ones that isOn,
    // priority and enabledMetrics build. For example, EnableStat(5, ...) stores under "stat5" and
    // EnableCustomStatOrder stores under "customstat".
    change("stats", enabled);
  }

  public void EnableGraphs(boolean enabled) {
    change("graphs", enabled);
  }

  public void EnableDebugData(boolean enabled) {
    change("debugData", enabled);
  }

  public void EnableCustomStatOrder(boolean enabled) {
    change("custom" + STAT, enabled);
  }

  public void EnableCustomGraphOrder(boolean enabled) {
    change("custom" + GRAPH, enabled);
  }

  public void HideAppStatsAndGraphs(boolean hidden) {
    change("hideAppStats", hidden);
  }

  public void EnableAppName(boolean enabled) {
    change("appName", enabled);
  }

  public void EnablePlayTime(boolean enabled) {
    change("playTime", enabled);
  }

  public void EnableTimestamp(boolean enabled) {
    change("timestamp", enabled);
  }

  public void EnableTimestampPerFrame(boolean enabled) {
    change("timestampPerFrame", enabled);
  }

  public void EnableStat(int stat, boolean enabled) {
    change(STAT + stat, enabled);
  }

  public void EnableStat(String appName, String statName, boolean enabled) {
    change(STAT + appName + "/" + statName, enabled);
  }

  public void EnableGraph(int stat, boolean enabled) {
    change(GRAPH + stat, enabled);
  }

  public void EnableGraph(String appName, String statName, boolean enabled) {
    change(GRAPH + appName + "/" + statName, enabled);
  }

  public void SetStatSortPriority(int stat, int priority) {
    // Stored as "statPriority" plus the id, which priority() reads back as kind + "Priority" +
    // setting. The value must be an Integer, because priority() casts it.
    change(STAT + "Priority" + stat, priority);
  }

  public void SetStatSortPriority(String appName, String statName, int priority) {
    change(STAT + "Priority" + appName + "/" + statName, priority);
  }

  public void SetGraphSortPriority(int stat, int priority) {
    change(GRAPH + "Priority" + stat, priority);
  }

  public void SetGraphSortPriority(String appName, String statName, int priority) {
    change(GRAPH + "Priority" + appName + "/" + statName, priority);
  }

  /** The monitored app's data. */
  public void Update(HistoryRecord record, DataEvent event) {
    synchronized (mMutex) {
      // record must not be null, since setRecord reads its app name. mEvent is only ever set
      // together with a record, so a non-null mEvent implies a non-null mRecord; textLines relies
      // on this.
      setRecord(record);
      mEvent = event;
      mDirty = true;
    }
  }

  /** Only overlay debug strings (transient events) show; CSV debug strings go to the record. */
  public void Update(HistoryRecord record, DebugEvent event) {
    synchronized (mMutex) {
      setRecord(record);
      if (event.isTransient()) {
        mDebugText = event.getDebugString();
        mDirty = true;
      }
    }
  }

  /** Another app's data in multi-app mode, shown in that app's row. */
  public void Update(String appName, String appActivity, HistoryRecord record, DataEvent event) {
    synchronized (mMutex) {
      mAppEvents.put(new AppNameActivity(appName, appActivity), event);
      mDirty = true;
    }
  }

  public void Update(String appName, String appActivity, HistoryRecord record, DebugEvent event) {
    // The transient check reads only the event, so it needs no lock.
    if (event.isTransient()) {
      synchronized (mMutex) {
        mAppDebugText.put(new AppNameActivity(appName, appActivity), event.getDebugString());
        mDirty = true;
      }
    }
  }

  public String GetAppName() {
    return mAppName;
  }

  public String GetAppActivity() {
    return mAppActivity;
  }

  /** The displayed size of the texture. */
  public Point GetTextureDimensions() {
    synchronized (mMutex) {
      if (mDirty) {
        // Drawing here makes the height match the texture that the next UpdateTexture hands over,
        // unless something changes in between.
        redraw();
      }
      return new Point(WIDTH, mHeight);
    }
  }

  /** Hands the current texture to the receiver, drawing it again first when something changed. */
  public void UpdateTexture(TextureReceiver receiver) {
    synchronized (mMutex) {
      // With per-frame timestamps the text shows the current clock to the millisecond, so the
      // texture is redrawn on every call even when nothing else changed.
      if (mDirty || (isOn("timestamp", mSettings.isTimestampEnabled())
          && isOn("timestampPerFrame", mSettings.isTimestampPerFrameEnabled()))) {
        redraw();
      }
      // The receiver gets mTexture itself and runs while mMutex is held, so no redraw can replace
      // or change the array during its copy. Rows from mHeight up to mTextureHeight are padding.
      receiver.updateTexture(mTexture, WIDTH, mTextureHeight, WIDTH, mHeight, mUpdateCount);
    }
  }

  private void change(String setting, Object value) {
    synchronized (mMutex) {
      mChanges.put(setting, value);
      mDirty = true;
    }
  }

  private void setRecord(HistoryRecord record) {
    // Switching to another app drops the old app's overlay debug text. The comparison happens
    // before mAppName is overwritten; on the first record mAppName is null, so equals returns
    // false.
    if (!record.getAppName().equals(mAppName)) {
      mDebugText = null;
    }
    mRecord = record;
    mAppName = record.getAppName();
    mAppActivity = record.getAppActivity();
  }

  private boolean isOn(String setting, boolean stored) {
    Object value = mChanges.get(setting);
    // A pending change wins over the stored value. The cast requires every change read here to be
    // a Boolean.
    return value != null ? (Boolean) value : stored;
  }

  private int priority(String kind, String setting, int stored, int defaultPriority) {
    // With custom order off, the default priority is used even when a priority change is pending.
    if (!isOn("custom" + kind, kind.equals(STAT) ? mSettings.isCustomStatOrderEnabled()
        : mSettings.isCustomGraphOrderEnabled())) {
      return defaultPriority;
    }
    Object value = mChanges.get(kind + "Priority" + setting);
    return value != null ? (Integer) value : stored;
  }

  private boolean isShown(String kind, int stat) {
    boolean stored = kind.equals(STAT) ? mSettings.isStatEnabled(stat) : mSettings.isGraphEnabled(stat);
    // An enabled stat still stays off when the device cannot show it.
    return isOn(kind + stat, stored) && mSettings.isStatAvailable(stat);
  }

  /** Built-in stats and graphs keep to their range, and to the display's frame rate or time. */
  private int maxValue(int stat) {
    int max = ovrMetric.METRIC_MAX_VALUE[stat];
    // Without an event, or with a refresh rate of 0, only the stat's own range applies. Example:
    // at 90, a frame-rate stat is capped at min(max, 90) and a frame-time stat at min(max, 1000000
    // / 90), which is min(max, 11111).
    int refreshRate = mEvent != null ? mEvent.getStat(ovrMetric.METRIC_DISPLAY_REFRESH_RATE) : 0;
    if (refreshRate > 0 && ovrMetric.isFramerateLimitedMetric(stat)) {
      return Math.min(max, refreshRate);
    }
    if (refreshRate > 0 && ovrMetric.isFrametimeLimitedMetric(stat)) {
      return Math.min(max, 1000000 / refreshRate);
    }
    return max;
  }

  /** The enabled stats (kind STAT) or graphs (GRAPH) of the monitored app, in priority order. */
  private List<Metric> enabledMetrics(String kind) {
    ArrayList<Metric> metrics = new ArrayList<>();
    for (int stat = 0; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
      if (isShown(kind, stat)) {
        int stored = kind.equals(STAT) ? mSettings.getStatSortPriority(stat)
            : mSettings.getGraphSortPriority(stat);
        metrics.add(new Metric(
            App.getContext().getString(ovrMetric.METRIC_DISPLAY_NAME[stat]), stat,
            priority(kind, String.valueOf(stat), stored, GetDefaultStatSortPriority(stat)),
            0, maxValue(stat), null));
      }
    }
    if (mAppName != null && !isOn("hideAppStats", mSettings.areAppStatsAndGraphsHidden())) {
      for (int id = 0; id < AppMetricsManager.getMetricsCount(mAppName); id++) {
        AppMetric def = AppMetricsManager.getMetricDefinition(mAppName, id);
        String setting = mAppName + "/" + def.getName();
        boolean stored = kind.equals(STAT) ? mSettings.isStatEnabled(mAppName, def.getName())
            : mSettings.isGraphEnabled(mAppName, def.getName());
        if (!isOn(kind + setting, stored)) {
          continue;
        }
        int storedPriority = kind.equals(STAT)
            ? mSettings.getStatSortPriority(mAppName, def.getName())
            : mSettings.getGraphSortPriority(mAppName, def.getName());
        // App metrics get indices after the built-in ones, so mEvent.getStat(metric.index) reads
        // them from the same event. Stats use the metric's range and graphs use its graph range.
        // Unlike built-in stats, they are not checked for availability.
        metrics.add(new Metric(def.getDisplayName(), ovrMetric.METRIC_MAX_AGGREGATED + id,
            priority(kind, setting, storedPriority,
                GetDefaultStatSortPriority(mAppName, def.getName())),
            kind.equals(STAT) ? def.getRangeMin() : def.getGraphMin(),
            kind.equals(STAT) ? def.getRangeMax() : def.getGraphMax(), def));
      }
    }
    // The sort is stable, so metrics with equal priority keep the loop order: built-in ids first,
    // then app metrics by id.
    Collections.sort(metrics, Comparator.comparingInt(metric -> metric.priority));
    return metrics;
  }

  /** An app metric is red or green past its percent of the range, and yellow in between. */
  private static int color(Metric metric, int value) {
    AppMetric def = metric.appMetric;
    // An empty range shows white, which also keeps the percent below from dividing by zero.
    if (def == null || def.isInfoOnly() || metric.max == metric.min) {
      return Color.WHITE;
    }
    // Example: min 0, max 200 and value 180 give 90 percent. With red 80 and green 20, higher is
    // worse, so 90 is red, while a value of 100 gives 50 percent, which is neither and shows
    // yellow. When red equals green, lower counts as worse.
    float percent = 100.0f * (value - metric.min) / (metric.max - metric.min);
    boolean higherIsWorse = def.getRedPercent() > def.getGreenPercent();
    if (higherIsWorse ? percent >= def.getRedPercent() : percent <= def.getRedPercent()) {
      return Color.RED;
    }
    if (higherIsWorse ? percent <= def.getGreenPercent() : percent >= def.getGreenPercent()) {
      return Color.GREEN;
    }
    return Color.YELLOW;
  }

  private List<Line> textLines(Paint paint) {
    ArrayList<Line> lines = new ArrayList<>();
    if (mRecord != null && isOn("appName", mSettings.isAppNameEnabled())) {
      lines.add(new Line(mRecord.getFullName(), null, Color.WHITE));
    }
    if (mEvent != null && isOn("playTime", mSettings.isPlayTimeEnabled())) {
      // Seconds from the record's start to this event; for example, 3725 seconds shows as 1:02:05.
      long seconds = (mEvent.getTime().getTime() - mRecord.getStartTime().getTime()) / 1000;
      lines.add(new Line(String.format(Locale.US, "%d:%02d:%02d",
          seconds / 3600, seconds / 60 % 60, seconds % 60), null, Color.WHITE));
    }
    if (mEvent != null && isOn("timestamp", mSettings.isTimestampEnabled())) {
      boolean perFrame = isOn("timestampPerFrame", mSettings.isTimestampPerFrameEnabled());
      // Per-frame mode shows the current clock with milliseconds; otherwise the line shows the
      // event's time to the second.
      lines.add(new Line(new SimpleDateFormat(perFrame ? "HH:mm:ss.SSS" : "HH:mm:ss", Locale.US)
          .format(perFrame ? Clock.now() : mEvent.getTime().getTime()), null, Color.WHITE));
    }
    if (mEvent != null && isOn("stats", mSettings.isStatsEnabled())) {
      for (Metric metric : enabledMetrics(STAT)) {
        int value = mEvent.getStat(metric.index);
        lines.add(new Line(metric.label, String.valueOf(value), color(metric, value)));
      }
    }
    if (MultiAppManager.multiAppMode()) {
      List<AppNameActivity> apps = MultiAppManager.getApps();
      // Apps are listed in their MultiAppManager index order, and apps without an event yet are
      // skipped.
      Collections.sort(apps, Comparator.comparingInt(
          app -> MultiAppManager.getIndex(app.getName(), app.getActivity())));
      for (AppNameActivity app : apps) {
        DataEvent event = mAppEvents.get(app);
        if (event == null) {
          continue;
        }
        // The row goes on in a further line where its next stat would not fit the width.
        String row = app.getShortName() + ":";
        for (int stat : MultiAppManager.AppMetrics) {
          if (isShown(STAT, stat)) {
            String item = App.getContext().getString(ovrMetric.METRIC_DISPLAY_NAME[stat]) + " "
                + event.getStat(stat);
            // A continuation row starts as a single space. The blank check means an item that is
            // wider than the line on its own is appended to that row rather than pushing out an
            // empty line.
            if (paint.measureText(row + " " + item) > WIDTH - 2 * PADDING && !row.trim().isEmpty()) {
              lines.add(new Line(row, null, Color.CYAN));
              row = " ";
            }
            row += " " + item;
          }
        }
        lines.add(new Line(row, null, Color.CYAN));
        if (mAppDebugText.containsKey(app) && isOn("debugData", mSettings.isDebugDataEnabled())) {
          lines.add(new Line(mAppDebugText.get(app), null, Color.LTGRAY));
        }
      }
    }
    return lines;
  }

  private void redraw() {
    Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Text is 18 pixels high and is drawn 6 pixels above the bottom of its 24-row line.
    text.setTextSize(LINE_HEIGHT - 6);
    List<Line> lines = textLines(text);
    List<Metric> graphs = mRecord != null && isOn("graphs", mSettings.isGraphsEnabled())
        ? enabledMetrics(GRAPH) : new ArrayList<>();
    String[] debugLines = mDebugText != null && isOn("debugData", mSettings.isDebugDataEnabled())
        ? mDebugText.split("\n") : new String[0];
    // Example: 5 lines, 2 graphs and 1 debug line give 16 + 8 * 24 + 2 * 72 = 352 rows.
    mHeight = 2 * PADDING
        + (lines.size() + graphs.size() + debugLines.length) * LINE_HEIGHT
        + graphs.size() * (GRAPH_HEIGHT + PADDING);

    Bitmap bitmap = Bitmap.createBitmap(WIDTH, mHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(BACKGROUND_COLOR);
    int y = PADDING;
    for (Line line : lines) {
      y += LINE_HEIGHT;
      drawLine(canvas, text, line, y);
    }

    DataEvent[] events = graphs.isEmpty() ? new DataEvent[0] : mRecord.getDataEvents();
    // Only the last GRAPH_POINTS events are plotted. With fewer events, the plot starts at the
    // left edge and stops short of the right.
    int first = max(0, events.length - GRAPH_POINTS);
    Paint frame = new Paint();
    frame.setStyle(Paint.Style.STROKE);
    frame.setColor(Color.GRAY);
    Paint plot = new Paint(Paint.ANTI_ALIAS_FLAG);
    plot.setStyle(Paint.Style.STROKE);
    plot.setStrokeWidth(2);
    plot.setColor(Color.GREEN);
    float width = WIDTH - 2 * PADDING;
    for (Metric graph : graphs) {
      y += LINE_HEIGHT;
      String latest = events.length > 0 ? String.valueOf(events[events.length - 1].getStat(graph.index)) : null;
      drawLine(canvas, text, new Line(graph.label, latest, Color.WHITE), y);
      float top = y + PADDING;
      float bottom = top + GRAPH_HEIGHT;
      canvas.drawRect(PADDING, top, WIDTH - PADDING, bottom, frame);
      Path path = new Path();
      for (int i = first; i < events.length; i++) {
        // A range of at least 1 avoids dividing by zero, and because range is a float the division
        // keeps its fraction. Values outside the range are clamped to the frame's edge; for
        // example, min 0, max 90 and value 45 plot 32 rows above the bottom.
        float range = max(graph.max - graph.min, 1);
        float fraction = Math.max(0, Math.min(1, (events[i].getStat(graph.index) - graph.min) / range));
        // The 100 points span the 496-pixel inner width in 99 steps of about 5 pixels.
        float x = PADDING + width * (i - first) / (GRAPH_POINTS - 1);
        if (i == first) {
          path.moveTo(x, bottom - fraction * GRAPH_HEIGHT);
        } else {
          path.lineTo(x, bottom - fraction * GRAPH_HEIGHT);
        }
      }
      canvas.drawPath(path, plot);
      // Each graph takes its label line plus GRAPH_HEIGHT and PADDING, as counted in mHeight.
      y += GRAPH_HEIGHT + PADDING;
    }
    for (String debugLine : debugLines) {
      y += LINE_HEIGHT;
      drawLine(canvas, text, new Line(debugLine, null, Color.LTGRAY), y);
    }

    // Power-of-two texture rows, holding the renderer's byte order: red and blue swap places.
    mTextureHeight = Integer.highestOneBit(mHeight - 1) << 1;
    // A height of 352 gives highestOneBit(351) = 256, doubled to 512. A height of exactly 512
    // stays 512, and 513 becomes 1024. The array is reused while that size stays the same.
    if (mTexture.length != WIDTH * mTextureHeight) {
      mTexture = new int[WIDTH * mTextureHeight];
    }
    bitmap.getPixels(mTexture, 0, WIDTH, 0, 0, WIDTH, mHeight);
    bitmap.recycle();
    for (int i = 0; i < WIDTH * mHeight; i++) {
      int color = mTexture[i];
      // Example: 0xFF112233 becomes 0xFF332211. Alpha and green stay in place, and the mask after
      // the shift drops the copied sign bits.
      mTexture[i] = (color & 0xFF00FF00) | ((color >> 16) & 0xFF) | ((color & 0xFF) << 16);
    }
    mDirty = false;
    // The count lets receivers tell a new texture from one they have already copied.
    mUpdateCount++;
  }

  private static void drawLine(Canvas canvas, Paint paint, Line line, int baseline) {
    paint.setColor(line.color);
    // Alignment is set on every call because one Paint is shared by all lines.
    paint.setTextAlign(Paint.Align.LEFT);
    canvas.drawText(line.text, PADDING, baseline - 6, paint);
    if (line.value != null) {
      paint.setTextAlign(Paint.Align.RIGHT);
      canvas.drawText(line.value, WIDTH - PADDING, baseline - 6, paint);
    }
  }
}
