/*
 * Drives the options screen of MainActivity through its two RecyclerViews, the visible stats list
 * and the available stats list. Checking, unchecking, collapsing a section header, dragging in
 * custom order and applying a preset must each update both lists and LocalSettingsConfig. Rows are
 * found by stat through StatOptionAdapter.getRowPositionForStat, which gives -1 once a stat has
 * left that list. Clicks post work to the main looper, so Screens.idle runs after each one before
 * the lists are read.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.device.LocalSettingsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsListsTest {
  /**
   * Scrolls the row into view and idles so that the RecyclerView binds a view holder for it;
   * findViewHolderForAdapterPosition gives null for a position that is not laid out.
   */
  private static View row(RecyclerView list, int stat) {
    int position = ((MainActivity.StatOptionAdapter) list.getAdapter()).getRowPositionForStat(stat);
    list.scrollToPosition(position);
    Screens.idle();
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /**
   * Builds a single-pointer MotionEvent at x 10 with the given y in the view's own coordinates,
   * dispatches it directly to the view, then recycles it because obtain takes it from a pool.
   */
  private static void touch(View view, int action, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  @Test
  public void checkUncheckCollapseDragAndPresetsChangeTheLists() {
    LocalSettingsConfig settings = DeviceManager.getLocal().getSettings();
    MainActivity activity = Screens.start().get();
    shadowOf(activity).clickMenuItem(R.id.options);
    Screens.idle();
    RecyclerView visible = activity.findViewById(R.id.statOptionVisibleList);
    RecyclerView available = activity.findViewById(R.id.statOptionAvailableList);
    MainActivity.StatOptionAdapter visibleStats = (MainActivity.StatOptionAdapter) visible.getAdapter();

    // Checking a stat in the available list enables it and moves it to the visible list.
    row(available, ovrMetric.METRIC_AVERAGE_FRAME_RATE).findViewById(R.id.statEnabled).performClick();
    // Stats checked one after the other land in the visible list in that order.
    row(available, ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS).findViewById(R.id.statEnabled).performClick();
    Screens.idle();
    assertTrue(settings.isStatEnabled(ovrMetric.METRIC_AVERAGE_FRAME_RATE));
    // Frame rate was checked first, so it sits at 0; GPU time follows at 1.
    assertEquals(0, visibleStats.getRowPositionForStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE));
    assertEquals(1, visibleStats.getRowPositionForStat(ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS));

    // Unchecking it in the visible list disables it again.
    row(visible, ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS).findViewById(R.id.statEnabled).performClick();
    Screens.idle();
    assertFalse(settings.isStatEnabled(ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS));
    assertEquals(-1, visibleStats.getRowPositionForStat(ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS));
    // Re-checking GPU time puts it back in the visible list, because the drag below needs two
    // rows.
    row(available, ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS).findViewById(R.id.statEnabled).performClick();
    Screens.idle();

    // A section header collapses its rows.
    int rows = available.getAdapter().getItemCount();
    available.scrollToPosition(0);
    Screens.idle();
    available.findViewHolderForAdapterPosition(0).itemView.performClick();
    Screens.idle();
    assertTrue(available.getAdapter().getItemCount() < rows);

    // Dragging needs the custom order; then FPS goes below the GPU time and takes its priority.
    View handle = row(visible, ovrMetric.METRIC_AVERAGE_FRAME_RATE).findViewById(R.id.dragIndicator);
    // The drag handle stays invisible until the custom sort order is switched on.
    assertEquals(View.INVISIBLE, handle.getVisibility());
    activity.findViewById(R.id.customSortStats).performClick();
    Screens.idle();
    View first = row(visible, ovrMetric.METRIC_AVERAGE_FRAME_RATE);
    handle = first.findViewById(R.id.dragIndicator);
    assertEquals(View.VISIBLE, handle.getVisibility());
    float y = first.getTop() + first.getHeight() / 2f;
    // The down event goes to the list first so that the RecyclerView tracks the gesture, then to
    // the handle, whose touch starts the drag.
    touch(visible, MotionEvent.ACTION_DOWN, y);
    touch(handle, MotionEvent.ACTION_DOWN, 1);
    // Ten moves of a fifth of a row each carry the finger two rows down, past the GPU time row.
    for (int step = 1; step <= 10; step++) {
      touch(visible, MotionEvent.ACTION_MOVE, y + step * first.getHeight() / 5f);
      // Lays the list out again after each move, as the next frame would.
      visible.measure(View.MeasureSpec.makeMeasureSpec(visible.getWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(visible.getHeight(), View.MeasureSpec.EXACTLY));
      visible.layout(visible.getLeft(), visible.getTop(), visible.getRight(), visible.getBottom());
    }
    touch(visible, MotionEvent.ACTION_UP, y + 2 * first.getHeight());
    Screens.idle();
    // After the drop, frame rate sits at position 1, and the sort priorities follow the new order:
    // GPU time 0, frame rate 1.
    assertEquals(1, visibleStats.getRowPositionForStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE));
    assertEquals(1, settings.getStatSortPriority(ovrMetric.METRIC_AVERAGE_FRAME_RATE));
    assertEquals(0, settings.getStatSortPriority(ovrMetric.METRIC_APP_GPU_TIME_MICROSECONDS));

    // A preset sets its stats.
    activity.findViewById(R.id.presetStatsBasic).performClick();
    Screens.idle();
    // The basic preset is expected to leave eight stats in the visible list, battery level among
    // them.
    assertEquals(8, visibleStats.getItemCount());
    assertTrue(settings.isStatEnabled(ovrMetric.METRIC_BATTERY_LEVEL_PERCENTAGE));
  }
}
