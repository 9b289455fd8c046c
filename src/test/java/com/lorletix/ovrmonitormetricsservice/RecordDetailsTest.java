/*
 * Writes two CSV records through Screens.writeCsv, starts MainActivity, and checks that the record
 * list shows the newer one first. Opening a record must fill the detail graphs from its rows.
 * Details load while background work goes on, so the test waits with Screens.waitFor before
 * reading the views.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;

@RunWith(RobolectricTestRunner.class)
public class RecordDetailsTest {
  @Test
  public void listsRecordsNewestFirstAndOpensOneIntoItsGraphs() throws Exception {
    // The older record has a single row with CPU utilization 0 and GPU utilization 50.
    Screens.writeCsv("com.example.old", "20250101_100000", new int[] {72, 2, 3, 0, 50, 0, 0});
    int[][] rows = new int[6][];
    for (int i = 0; i < rows.length; i++) {
      // Five rows at 60 FPS and a last one at 30, each with utilization 40 and 55, 1 tear and 2
      // stale frames.
      rows[i] = new int[] {i < 5 ? 60 : 30, 2, 4, 40, 55, 1, 2};
    }
    Screens.writeCsv("com.example.new", "20250301_100000", rows);
    MainActivity activity = Screens.start().get();

    ListView records = activity.findViewById(R.id.multipleLogList);
    assertEquals(2, records.getAdapter().getCount());
    // The list is expected newest first, so the record written second is at index 0.
    assertEquals("com.example.new", ((HistoryRecord) records.getAdapter().getItem(0)).getAppName());
    shadowOf(records).performItemClick(0);
    Screens.waitFor(() -> activity.findViewById(R.id.logDetails).getVisibility() == View.VISIBLE);

    assertEquals(View.VISIBLE, activity.findViewById(R.id.logDetails).getVisibility());
    assertEquals("com.example.new", ((TextView) activity.findViewById(R.id.appName)).getText());
    GraphView fps = activity.findViewById(R.id.fpsGraph);
    assertEquals(2, fps.getSeries().size());
    // Series 1 of the FPS graph is walked to its last point, which is expected to be 54, pulled
    // below 60 by the final row at 30.
    Iterator<DataPoint> average = ((LineGraphSeries<DataPoint>) fps.getSeries().get(1)).getValues(0, 10);
    double last = 0;
    while (average.hasNext()) {
      last = average.next().getY();
    }
    assertEquals(54.0, last, 1e-6);
    assertEquals(2, ((GraphView) activity.findViewById(R.id.levelGraph)).getSeries().size());
    GraphView utilization = activity.findViewById(R.id.utilizationGraph);
    assertEquals(View.VISIBLE, utilization.getVisibility());
    assertEquals(2, utilization.getSeries().size());
    // The highest stale count of 2 and tear count of 1 match the per-row values, not their sums
    // over six rows, which would be 12 and 6.
    assertEquals(2.0, ((GraphView) activity.findViewById(R.id.staleGraph)).getSeries().get(0).getHighestValueY(), 1e-6);
    assertEquals(1.0, ((GraphView) activity.findViewById(R.id.tearsGraph)).getSeries().get(0).getHighestValueY(), 1e-6);

    // GPU utilization alone hides the utilization graph, and both its legends with it.
    activity.onBackPressed();
    // Index 1 is now the older record, whose CPU utilization is 0, leaving only GPU utilization.
    shadowOf(records).performItemClick(1);
    Screens.waitFor(() -> utilization.getVisibility() == View.GONE);
    assertFalse(activity.findViewById(R.id.gpuUtilizationText).isShown());
  }
}
