/*
 * Shares a saved record two ways from its detail screen: the report button sends a rendered PNG
 * and the log button sends the CSV file itself. Each button starts a chooser whose EXTRA_INTENT
 * carries the type and the EXTRA_STREAM uri, and the test reads that uri back through the
 * activity's ContentResolver.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  @Test
  public void sharesTheReportAsAPngAndTheLogAsTheCsv() throws Exception {
    // Writes a CSV for the game with two rows of seven values, so the record list has one entry to
    // open.
    File csv = Screens.writeCsv("com.example.game", "20250301_100000",
        new int[] {72, 2, 3, 40, 50, 0, 1}, new int[] {71, 2, 3, 41, 52, 0, 0});
    MainActivity activity = Screens.start().get();
    ListView records = activity.findViewById(R.id.multipleLogList);
    shadowOf(records).performItemClick(0);
    // Opening the record is asynchronous, so the share buttons are used only once the details view
    // is visible.
    Screens.waitFor(() -> activity.findViewById(R.id.logDetails).getVisibility() == View.VISIBLE);

    activity.findViewById(R.id.reportButton).performClick();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", report.getType());
    Uri png = report.getParcelableExtra(Intent.EXTRA_STREAM);
    try (InputStream in = activity.getContentResolver().openInputStream(png)) {
      // Decoding the stream into a bitmap with positive height shows that the uri holds a real
      // image, not just the right type.
      assertTrue(BitmapFactory.decodeStream(in).getHeight() > 0);
    }

    activity.findViewById(R.id.logButton).performClick();
    Intent log = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/csv", log.getType());
    // The CSV goes out through the app's file provider, readable by the app that takes it.
    Uri csvUri = log.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", csvUri.getScheme());
    assertTrue((log.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream in = activity.getContentResolver().openInputStream(csvUri)) {
      // The shared bytes must equal the file on disk exactly.
      assertArrayEquals(Files.readAllBytes(csv.toPath()), in.readAllBytes());
    }
  }
}
