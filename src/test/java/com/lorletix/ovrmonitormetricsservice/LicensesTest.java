package com.lorletix.ovrmonitormetricsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicensesTest {
  @Test
  public void theMenuShowsTheGraphViewLicenceNotice() {
    MainActivity activity = Screens.start().get();
    shadowOf(activity).clickMenuItem(R.id.licenses_and_attributions);
    Screens.idle();

    ViewGroup licenses = activity.findViewById(R.id.licensesAndAttributions);
    assertEquals(View.VISIBLE, licenses.getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.multipleLogList).getVisibility());
    StringBuilder text = new StringBuilder();
    // The first child holds the notice; its children are TextViews joined line by line.
    ViewGroup notice = (ViewGroup) licenses.getChildAt(0);
    for (int i = 0; i < notice.getChildCount(); i++) {
      text.append(((TextView) notice.getChildAt(i)).getText()).append('\n');
    }
    assertTrue(text.toString().startsWith("GraphView\nCopyright"));
    assertTrue(text.toString().contains("Licensed under the Apache License, Version 2.0"));

    // Back closes the licenses view and shows the record list again.
    activity.onBackPressed();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.multipleLogList).getVisibility());
  }
}
