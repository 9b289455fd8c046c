/*
 * Single point for reading wall-clock time in milliseconds since the epoch, used here to timestamp
 * debug events.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.annotation.SuppressLint;

public class Clock {

  @SuppressLint("BadMethodUse-java.lang.System.currentTimeMillis")
  public static long now() {
    return System.currentTimeMillis();
  }
}
