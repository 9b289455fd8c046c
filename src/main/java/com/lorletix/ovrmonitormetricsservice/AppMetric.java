/*
 * Holds one application-defined metric's settings as built by AppMetricsManager.defineMetrics: its
 * name, display name and group, value range, graph range, red and green percentages, and two
 * display flags. The values never change after construction.
 */
package com.lorletix.ovrmonitormetricsservice;

// Wraps custom application metric definition, containing extra metric metadata (e.g. group name).
public class AppMetric {
  private String name;
  private String displayName;
  private String group;
  private int rangeMin;
  private int rangeMax;
  /**
   * As built by defineMetrics, these default to rangeMin/rangeMax and are reset to them when
   * graphMin >= graphMax.
   */
  private int graphMin;
  private int graphMax;
  private float redPercent;
  private float greenPercent;
  private boolean showGraph;
  private boolean showStat;

  /**
   * Stores the arguments without checks; defaulting and range correction happen in the caller.
   */
  public AppMetric(
      String name,
      String displayName,
      String group,
      int rangeMin,
      int rangeMax,
      int graphMin,
      int graphMax,
      float redPercent,
      float greenPercent,
      boolean showGraph,
      boolean showStat) {
    this.name = name;
    this.displayName = displayName;
    this.group = group;
    this.rangeMin = rangeMin;
    this.rangeMax = rangeMax;
    this.graphMin = graphMin;
    this.graphMax = graphMax;
    this.redPercent = redPercent;
    this.greenPercent = greenPercent;
    this.showGraph = showGraph;
    this.showStat = showStat;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getGroup() {
    return group;
  }

  public int getRangeMin() {
    return rangeMin;
  }

  public int getRangeMax() {
    return rangeMax;
  }

  public int getGraphMin() {
    return graphMin;
  }

  public int getGraphMax() {
    return graphMax;
  }

  public float getRedPercent() {
    return redPercent;
  }

  public float getGreenPercent() {
    return greenPercent;
  }

  public boolean getShowGraph() {
    return showGraph;
  }

  public boolean getShowStat() {
    return showStat;
  }

  /**
   * Equal red and green percentages leave no threshold band, so the metric counts as informational
   * only. This includes the 0.0 defaults that defineMetrics applies when a definition omits both.
   */
  public boolean isInfoOnly() {
    return redPercent == greenPercent;
  }

  /**
   * Every instance reports AppDefined, whatever its fields hold.
   */
  public ovrMetric.MetricCategory getCategory() {
    return ovrMetric.MetricCategory.AppDefined;
  }
}
