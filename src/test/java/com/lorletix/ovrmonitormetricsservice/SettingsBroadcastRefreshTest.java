/*
 * Checks that the options screen follows settings changed by broadcast while it is showing. The
 * activity opens its options from the menu and two actions are broadcast. The overlay switch and
 * the visible-stats list then update without reopening the screen.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsBroadcastRefreshTest {
  @Test
  public void aBroadcastRefreshesTheOptionsOnScreen() {
    MainActivity activity = Screens.start().get();
    shadowOf(activity).clickMenuItem(R.id.options);
    Screens.idle();
    Switch overlay = activity.findViewById(R.id.showOverlay);
    RecyclerView visibleStats = activity.findViewById(R.id.statOptionVisibleList);
    assertFalse(overlay.isChecked());
    // No stat is visible at the start, so the stat enabled below must become the only row, at
    // position 0.
    assertEquals(0, visibleStats.getAdapter().getItemCount());

    activity.sendBroadcast(new Intent("com.lorletix.ovrmonitormetricsservice.ENABLE_OVERLAY"));
    activity.sendBroadcast(new Intent("com.lorletix.ovrmonitormetricsservice.ENABLE_STAT")
        .putExtra("stat", "average_frame_rate"));
    // Idling after both broadcasts lets the receiver and the screen's refresh run before the
    // checks.
    Screens.idle();

    assertTrue(overlay.isChecked());
    assertEquals(0, ((MainActivity.StatOptionAdapter) visibleStats.getAdapter())
        .getRowPositionForStat(ovrMetric.METRIC_AVERAGE_FRAME_RATE));
  }
}
