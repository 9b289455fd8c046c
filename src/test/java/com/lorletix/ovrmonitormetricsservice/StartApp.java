/*
 * Runs one pass through the app's real start-up path and asserts nothing. The activity class comes
 * from the launch intent, any pending permission request is answered as granted, and the main
 * looper is idled so that posted work finishes. The window's view tree is then walked and printed,
 * and the decor view is drawn into a bitmap.
 */
package com.lorletix.ovrmonitormetricsservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric (README: mvn test -Dtest=StartApp): the launcher intent
 * opens the launcher activity, the storage permission it asks for is granted as a user would, and
 * what the first screen shows is printed and saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The launcher class is loaded by name from the launch intent, so the run follows whichever
    // activity the manifest marks as the launcher.
    Class<? extends Activity> launcher =
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

    // This is null when the activity asked for no permission during setup, and then the grant step
    // is skipped.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request != null) {
      shadowOf(app).grantPermissions(request.requestedPermissions);
      // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
      // requested permission reports as granted.
      int[] granted = new int[request.requestedPermissions.length];
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }
    // Work posted by the permission result runs here, before the screen is printed and drawn.
    shadowOf(activity.getMainLooper()).idle();

    View screen = activity.getWindow().getDecorView();
    print(screen);
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The path is relative to the working directory, so a target folder must already exist there
    // or the stream cannot open.
    try (FileOutputStream png = new FileOutputStream("target/start.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    }
    System.out.println("Saved target/start.png");
  }

  private static void print(View view) {
    // A view that is not shown, either itself or through a hidden ancestor, is skipped along with
    // its whole subtree.
    if (!view.isShown()) {
      return;
    }
    // Only positive ids are looked up; NO_ID and other non-positive ids print no name.
    String id = view.getId() != View.NO_ID && view.getId() > 0
        ? view.getResources().getResourceEntryName(view.getId()) : "";
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    // Views with neither an id nor text print nothing, but their children are still walked.
    if (!id.isEmpty() || !text.isEmpty()) {
      System.out.println(view.getClass().getSimpleName() + " " + id + text);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
