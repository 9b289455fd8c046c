package com.facebook.secure.logger;

import android.content.Context;

import com.facebook.infer.annotation.Nullsafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A composite implementation of ContentProviderLogger. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class CompositeContentProviderLogger implements ContentProviderLogger {
  /**
   * Each add, clear and isEmpty call is synchronized on the list; logUsage holds its lock while it
   * walks it.
   */
  private final List<ContentProviderLogger> mContentProviderLoggers =
      Collections.synchronizedList(new ArrayList<ContentProviderLogger>());

  /**
   * The constructor is package-private, so instances can only be created inside this package.
   */
  CompositeContentProviderLogger() {}

  /** Add a ContentProviderLogger to be logged. */
  public CompositeContentProviderLogger add(ContentProviderLogger contentProviderLogger) {
    mContentProviderLoggers.add(contentProviderLogger);
    return this;
  }

  /** Returns true if this ContentProviderLogger is currently not logging anywhere. */
  public boolean isInactive() {
    // True after construction and after reset, until add is called again.
    return mContentProviderLoggers.isEmpty();
  }

  /** Reset all user set ContentProviderLoggers */
  public void reset() {
    mContentProviderLoggers.clear();
  }

  @Override
  public void logUsage(
      final String endpointName,
      final String method,
      final String callerIdentity,
      final String callerPackageName,
      final Context context) {
    // Loggers run in the order they were added; an exception thrown by one skips the loggers after
    // it.
    synchronized (mContentProviderLoggers) {
      for (final ContentProviderLogger contentProviderLogger : mContentProviderLoggers) {
        contentProviderLogger.logUsage(
            endpointName, method, callerIdentity, callerPackageName, context);
      }
    }
  }

  @Override
  public void logUsage(final String endpointName, final String method, Context context) {
    synchronized (mContentProviderLoggers) {
      for (final ContentProviderLogger contentProviderLogger : mContentProviderLoggers) {
        contentProviderLogger.logUsage(endpointName, method, context);
      }
    }
  }
}
