/*
 * Keeps a process-wide static reference to the running Application, set in onCreate, so code
 * without a Context can still reach the application context.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.app.Application;
import android.content.Context;

public class App extends Application {
  private static Application sApplication;

  public static Application getApplication() {
    return sApplication;
  }

  /**
   * Returns null until onCreate has run, so early callers must handle a null Context.
   */
  public static Context getContext() {
    Application application = getApplication();
    if (application == null) {
      return null;
    }
    return application.getApplicationContext();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    sApplication = this;
  }
}
