/*
 * Exposes the metrics AIDL interface by forwarding every incoming call to a static method of the
 * base class of the same purpose, so that class holds all the logic and state. Older call forms
 * that take no activity pass null for it, and the numbered newer forms pass the caller's activity
 * through. Forms that return boolean hand back the base method's result unchanged. The only
 * per-instance state is the stub, which getBinder returns.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.os.IBinder;

import com.lorletix.metrics.OVRMonitorMetricsServiceInterface;

public class MetricsService extends OVRMonitorMetricsServiceBase {

  /**
   * Incoming AIDL calls run on the process's binder thread pool, so these forwards can reach the
   * base statics from several threads at once.
   */
  private final OVRMonitorMetricsServiceInterface.Stub mBinder =
      new OVRMonitorMetricsServiceInterface.Stub() {
        @Override
        public void updateMetrics(String appName, long time, String metricsJson) {
          // The base call yields a boolean that this void form drops, so callers of it cannot tell
          // whether the update was accepted; updateMetrics2 makes the same call and returns that
          // result.
          OVRMonitorMetricsServiceBase.updateMetrics(appName, null, time, metricsJson);
        }

        @Override
        public void updateUtilization(
            String appName, long time, float cpuUtilization, float gpuUtilization) {
          // Same shape as updateMetrics: the base result is dropped here, while updateUtilization2
          // returns it.
          OVRMonitorMetricsServiceBase.updateUtilization(
              appName, time, cpuUtilization, gpuUtilization);
        }

        @Override
        public boolean updateMetrics2(String appName, long time, String metricsJson) {
          return OVRMonitorMetricsServiceBase.updateMetrics(appName, null, time, metricsJson);
        }

        @Override
        public boolean updateUtilization2(
            String appName, long time, float cpuUtilization, float gpuUtilization) {
          return OVRMonitorMetricsServiceBase.updateUtilization(
              appName, time, cpuUtilization, gpuUtilization);
        }

        @Override
        public boolean appendCsvDebugString(String appName, long time, String debugString) {
          // Null stands in for the activity here; appendCsvDebugString2 is the form that forwards
          // a real one.
          return OVRMonitorMetricsServiceBase.appendCsvDebugString(
              appName, null, time, debugString);
        }

        @Override
        public boolean setOverlayDebugString(String appName, long time, String debugString) {
          return OVRMonitorMetricsServiceBase.setOverlayDebugString(
              appName, null, time, debugString);
        }

        @Override
        public String getLatestEventJson(String appName) {
          return OVRMonitorMetricsServiceBase.getLatestEventJson(appName);
        }

        @Override
        public boolean defineAppMetrics(String appName, String json) {
          return OVRMonitorMetricsServiceBase.defineAppMetrics(appName, json);
        }

        @Override
        public boolean updateAppMetrics(String appName, long time, String metricsJson) {
          // App-defined metrics are updated through a separate base method from the built-in ones
          // fed by updateMetrics.
          return OVRMonitorMetricsServiceBase.updateAppMetrics(appName, null, time, metricsJson);
        }

        @Override
        public boolean updateMetrics3(
            String appName, String appActivity, long time, String metricsJson) {
          // Only this form and the other numbered variants below let the caller name its activity
          // instead of passing null.
          return OVRMonitorMetricsServiceBase.updateMetrics(
              appName, appActivity, time, metricsJson);
        }

        @Override
        public boolean updateAppMetrics2(
            String appName, String appActivity, long time, String metricsJson) {
          return OVRMonitorMetricsServiceBase.updateAppMetrics(
              appName, appActivity, time, metricsJson);
        }

        @Override
        public boolean appendCsvDebugString2(
            String appName, String appActivity, long time, String debugString) {
          return OVRMonitorMetricsServiceBase.appendCsvDebugString(
              appName, appActivity, time, debugString);
        }

        @Override
        public boolean setOverlayDebugString2(
            String appName, String appActivity, long time, String debugString) {
          return OVRMonitorMetricsServiceBase.setOverlayDebugString(
              appName, appActivity, time, debugString);
        }

        @Override
        public void onAppConnected(String appName, String appActivity) {
          // A connection notice with no return value, so the caller gets no result back.
          OVRMonitorMetricsServiceBase.onAppConnected(appName, appActivity);
        }

        @Override
        public int getAidlServiceVersion() {
          return OVRMonitorMetricsServiceBase.getAidlServiceVersion();
        }

        @Override
        public String getUnifiedSnapshot(String appName) {
          return OVRMonitorMetricsServiceBase.getUnifiedSnapshot(appName);
        }

        @Override
        public String getServiceConfig() {
          return OVRMonitorMetricsServiceBase.getServiceConfig();
        }

        @Override
        public boolean setServiceConfig(String configJson) {
          return OVRMonitorMetricsServiceBase.setServiceConfig(configJson);
        }
      };

  @Override
  protected IBinder getBinder() {
    // Returns the same stub on every call, created once with this service object.
    return mBinder;
  }
}
