package com.lorletix.metrics;

// The interface VR apps use to reach MetricsService. The method order fixes the transaction codes,
// so a new method goes at the end.
interface OVRMonitorMetricsServiceInterface {
    void updateMetrics(String appName, long time, String metricsJson);
    void updateUtilization(String appName, long time, float cpuUtilization, float gpuUtilization);
    boolean updateMetrics2(String appName, long time, String metricsJson);
    boolean updateUtilization2(String appName, long time, float cpuUtilization, float gpuUtilization);
    boolean appendCsvDebugString(String appName, long time, String debugString);
    boolean setOverlayDebugString(String appName, long time, String debugString);
    String getLatestEventJson(String appName);
    boolean defineAppMetrics(String appName, String json);
    boolean updateAppMetrics(String appName, long time, String metricsJson);
    boolean updateMetrics3(String appName, String appActivity, long time, String metricsJson);
    boolean updateAppMetrics2(String appName, String appActivity, long time, String metricsJson);
    boolean appendCsvDebugString2(String appName, String appActivity, long time, String debugString);
    boolean setOverlayDebugString2(String appName, String appActivity, long time, String debugString);
    void onAppConnected(String appName, String appActivity);
    int getAidlServiceVersion();
    String getUnifiedSnapshot(String appName);
    String getServiceConfig();
    boolean setServiceConfig(String configJson);
}
