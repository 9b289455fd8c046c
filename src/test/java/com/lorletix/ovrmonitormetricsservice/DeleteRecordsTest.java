/*
 * Checks both ways of deleting records from the main screen: a confirmed long press removes one
 * file and its row, and the delete-all menu item removes the rest. After the list empties, the
 * startup tip shows again. Files are written with dated names so the list order is known before
 * the screen starts.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteRecordsTest {
  /**
   * Confirms the most recent dialog, then lets the deletion and list refresh run before checking.
   */
  private static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.idle();
  }

  @Test
  public void deletesOneRecordOnALongPressThenAllFromTheMenu() throws Exception {
    // The dates in the names order the list newest first: c, b, a.
    File first = Screens.writeCsv("com.example.a", "20250101_100000", new int[] {72, 2, 3, 0, 0, 0, 0});
    File second = Screens.writeCsv("com.example.b", "20250201_100000", new int[] {72, 2, 3, 0, 0, 0, 0});
    File third = Screens.writeCsv("com.example.c", "20250301_100000", new int[] {72, 2, 3, 0, 0, 0, 0});
    MainActivity activity = Screens.start().get();
    ListView records = activity.findViewById(R.id.multipleLogList);

    // Newest first: the second row is com.example.b.
    records.getOnItemLongClickListener().onItemLongClick(records, records.getChildAt(1), 1, 1);
    confirm();
    // Only the pressed record's file is removed; the others stay.
    assertFalse(second.exists());
    assertTrue(first.exists());
    // The list drops from three rows to two.
    assertEquals(2, records.getAdapter().getCount());

    shadowOf(activity).clickMenuItem(R.id.delete_all);
    confirm();
    assertFalse(first.exists());
    assertFalse(third.exists());
    assertEquals(0, records.getAdapter().getCount());
    // With no records left, the startup tip is shown.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.startupTip).getVisibility());
  }
}
