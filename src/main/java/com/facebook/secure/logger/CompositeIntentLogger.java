/*
 * Fans each Intent log call out to every added IntentLogger, in the order they were added, and
 * does nothing while none are added. The inherited two-argument logIntent reaches the
 * four-argument override here, and the five-argument override passes the reason on to each child
 * instead of dropping it.
 */
package com.facebook.secure.logger;

import android.content.Intent;

import com.facebook.infer.annotation.Nullsafe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/** A composite implementation of IntentLogger. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public final class CompositeIntentLogger extends IntentLoggerBase {
  /**
   * Each loop walks a snapshot, so an add or reset during logging applies from the next call and
   * never breaks the loop.
   */
  private final List<IntentLogger> mIntentLoggers = new CopyOnWriteArrayList<>();

  CompositeIntentLogger() {}

  /** Add an IntentLogger to be logged. */
  public CompositeIntentLogger add(IntentLogger intentLogger) {
    // Duplicates are kept, so a logger added twice is called twice per log.
    mIntentLoggers.add(intentLogger);
    return this;
  }

  /** Reset all user set IntentLoggers. */
  public void reset() {
    mIntentLoggers.clear();
  }

  @Override
  public void logIntent(
      final String endpointName,
      @Nullable final String subEndpointName,
      @Nullable final String status,
      @Nullable final Intent intent) {
    for (final IntentLogger intentLogger : mIntentLoggers) {
      intentLogger.logIntent(endpointName, subEndpointName, status, intent);
    }
  }

  @Override
  public void logIntent(
      final String endpointName,
      @Nullable final String subEndpointName,
      @Nullable final String status,
      @Nullable final Intent intent,
      @Nullable final String reason) {
    for (final IntentLogger intentLogger : mIntentLoggers) {
      intentLogger.logIntent(endpointName, subEndpointName, status, intent, reason);
    }
  }
}
