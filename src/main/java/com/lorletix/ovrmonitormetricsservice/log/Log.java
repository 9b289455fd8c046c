/*
 * Static forwarders for debug, info, warning and error messages, the last optionally with a
 * throwable, each passing its arguments unchanged to the matching android.util.Log method.
 */
package com.lorletix.ovrmonitormetricsservice.log;

/**
 * The app's logging entry point; every call hands on to android.util.Log with the same tag.
 */
public class Log {

  /**
   * Private, so the class is only used through its static methods.
   */
  private Log() {}

  public static void d(String tag, String msg) {
    android.util.Log.d(tag, msg);
  }

  public static void i(String tag, String msg) {
    android.util.Log.i(tag, msg);
  }

  public static void w(String tag, String msg) {
    android.util.Log.w(tag, msg);
  }

  public static void e(String tag, String msg) {
    android.util.Log.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable tr) {
    android.util.Log.e(tag, msg, tr);
  }
}
