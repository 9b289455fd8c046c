/*
 * Checks that the per-metric tables in ovrMetric stay in step for every aggregated metric index.
 * Each metric's name must map back to the same index through metricWithName. Its display name,
 * category and subcategory resources must resolve to non-empty strings. One display string is also
 * pinned, and a name outside the table is expected to map to METRIC_NONE.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricTablesTest {
  @Test
  public void everyMetricResolvesItsNameAndPackagedStrings() {
    Context context = RuntimeEnvironment.getApplication();
    for (int stat = 0; stat < ovrMetric.METRIC_MAX_AGGREGATED; stat++) {
      assertEquals(stat, ovrMetric.metricWithName(ovrMetric.METRIC_NAME[stat]));
      assertFalse(context.getString(ovrMetric.METRIC_DISPLAY_NAME[stat]).isEmpty());
      assertFalse(context.getString(ovrMetric.METRIC_CATEGORY[stat].getDisplayNameResId()).isEmpty());
      assertFalse(context.getString(ovrMetric.METRIC_SUBCATEGORY[stat].getDisplayNameResId()).isEmpty());
    }
    assertEquals("SPC GPU Time (µs)",
        context.getString(ovrMetric.METRIC_DISPLAY_NAME[ovrMetric.METRIC_SPC_GPU_TIME_MICROSECONDS]));
    assertEquals(ovrMetric.METRIC_NONE, ovrMetric.metricWithName("App_PSS_MB"));
  }
}
