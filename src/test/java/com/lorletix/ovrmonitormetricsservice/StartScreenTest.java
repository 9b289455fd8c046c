/*
 * Checks which screen the app starts on. With no records, the empty record list shows along with
 * the start-up tip. After one CSV is written, a fresh start lists it and hides the tip. With the
 * manufacturer set, the options view shows instead of the list.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
  @Test
  public void startsOnTheRecordListOrOnAHeadsetOnTheOptions() throws Exception {
    MainActivity activity = Screens.start().get();
    ListView records = activity.findViewById(R.id.multipleLogList);
    assertEquals(View.VISIBLE, records.getVisibility());
    assertEquals(0, records.getAdapter().getCount());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.startupTip).getVisibility());

    Screens.writeCsv("com.example.game", "20250301_100000", new int[] {72, 2, 3, 0, 0, 0, 0});
    // The record list is read at start, so the activity is started again to pick up the new file.
    activity = Screens.start().get();
    records = activity.findViewById(R.id.multipleLogList);
    assertEquals(1, records.getAdapter().getCount());
    assertEquals(View.GONE, activity.findViewById(R.id.startupTip).getVisibility());

    // With this manufacturer the app treats the device as a headset and opens on the options.
    ShadowBuild.setManufacturer("Oculus");
    activity = Screens.start().get();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.optionView).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.multipleLogList).getVisibility());
  }
}
