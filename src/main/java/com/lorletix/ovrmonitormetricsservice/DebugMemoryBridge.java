/*
 * Polls a native shared-memory source for debug text once per display frame, turning each
 * non-empty string into a transient DebugEvent for the app the overlay reports. start creates a
 * ChoreographerRunnable whose run opens the memory through init and posts a frame callback. Each
 * doFrame calls update and reposts itself until stop clears mShouldRun, update fails or no display
 * remains. At that point shutdown closes the memory and clears mRunning. Only builds whose FLAVOR
 * is "internal" do any work; other builds return from start at once.
 */
package com.lorletix.ovrmonitormetricsservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Choreographer;
import android.view.Display;

import com.lorletix.ovrmonitormetricsservice.device.DeviceManager;
import com.lorletix.ovrmonitormetricsservice.log.Log;

@SuppressLint("MissingSoLoaderLibrary")
public class DebugMemoryBridge {
  public static final String TAG = "DebugMemoryBridge";
  private Context mContext;
  ChoreographerRunnable mRunnable;
  /**
   * Serializes start so that concurrent calls create at most one runnable.
   */
  Object mMutex = new Object();
  boolean mIsMemoryBridgeOpen = false;

  boolean mRunning = false;
  boolean mShouldRun = false;

  private static boolean sInternalBuild;

  static {
    if (BuildConfig.FLAVOR.equals("internal")) {
      sInternalBuild = true;
      System.loadLibrary("native-lib-internal");
    } else {
      sInternalBuild = false;
      System.loadLibrary("native-lib");
    }
  }

  /**
   * The stored context is used for display checks. Calling start() alone leaves it null, which
   * isDisplayAvailable treats as available.
   */
  public void start(Context context) {
    mContext = context;
    start();
  }

  public void start() {
    if (!sInternalBuild) {
      return;
    }

    // A quick check outside the lock, repeated inside it, so a second concurrent start returns
    // without creating another runnable.
    if (mRunning) {
      return;
    }

    synchronized (mMutex) {
      if (mRunning) {
        return;
      }

      mShouldRun = true;
      mRunning = true;
      mRunnable = new ChoreographerRunnable();
      // Runs on the calling thread, so Choreographer.getInstance needs that thread to have a
      // Looper.
      mRunnable.run();
    }
  }

  public void stop() {
    // Does not close anything itself: the next doFrame sees the flag, update returns false and
    // shutdown runs. Until then mRunning stays true, so a start call in between does nothing.
    mShouldRun = false;
  }

  public boolean isRunning() {
    return mRunning;
  }

  private class ChoreographerRunnable implements Runnable, Choreographer.FrameCallback {
    @Override
    public void run() {
      if (init()) {
        // Only run if the display is available.
        if (isDisplayAvailable()) {
          Choreographer.getInstance().postFrameCallback(this);
        } else {
          Log.i(TAG, "Display not available, skipping frame callback");
          shutdown();
        }
      } else {
        shutdown();
      }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
      if (update()) {
        // Only run if the display is available.
        if (isDisplayAvailable()) {
          Choreographer.getInstance().postFrameCallback(this);
        } else {
          Log.i(TAG, "Display not available, stopping frame callback");
          shutdown();
        }
      } else {
        shutdown();
      }
    }
  }

  private boolean init() {
    Log.i(TAG, "[" + DebugMemoryBridge.this + "] starting debug memory bridge");

    // Fails if the bridge is already open, debug data is disabled, or the shared memory cannot be
    // read; run then calls shutdown.
    if (!mIsMemoryBridgeOpen) {
      if (DeviceManager.getLocal().getSettings().isDebugDataEnabled()) {
        if (canReadSharedMemory()) {
          openSharedMemory();
          mIsMemoryBridgeOpen = true;
          return true;
        }
      }
    }
    return false;
  }

  private void shutdown() {
    Log.d(TAG, "[" + DebugMemoryBridge.this + "] Shutdown debug memory bridge.");
    if (mIsMemoryBridgeOpen) {
      closeSharedMemory();
      mIsMemoryBridgeOpen = false;
    }

    // done for now
    mRunning = false;
  }

  private boolean update() {
    // Returning false here ends the frame loop through shutdown in doFrame.
    if (!mShouldRun || !mIsMemoryBridgeOpen) {
      return false;
    }

    String debugString = getDebugText();
    if (debugString != null && !debugString.isEmpty()) {
      long time = Clock.now();

      String appName =
          DeviceManager.getLocal().getSettings().getPerfDebugOverlay().GetAppName();
      String appActivity =
          DeviceManager.getLocal().getSettings().getPerfDebugOverlay().GetAppActivity();

      // Text is dropped when no app name is known, but setClientConnected still runs every frame.
      if (appName != null) {
        DeviceManager.getLocal()
            .addEvent(appName, appActivity, new DebugEvent(time, debugString, true));
      }
    }

    setClientConnected();
    return true;
  }

  private boolean isDisplayAvailable() {
    // If there's no Android context, assume the display is available.
    if (mContext == null) {
      return true;
    }

    DisplayManager dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
    if (dm == null) {
      // Without a DisplayManager the display counts as unavailable, which ends the loop.
      return false;
    }
    Display[] displays = dm.getDisplays();
    return displays != null && displays.length > 0;
  }

  public static native void openSharedMemory();

  public static native void closeSharedMemory();

  public static native String getDebugText();

  public static native void setClientConnected();

  public static native boolean canReadSharedMemory();
}
