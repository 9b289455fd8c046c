/*
 * Checks that CompositeIntentLogger, built through chained add calls, forwards each logIntent call
 * to every added logger in order, and that after reset later calls reach none of them. A recording
 * logger turns each call it gets into one string so both loggers' histories can be compared with a
 * single list.
 */
package com.facebook.secure.logger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompositeIntentLoggerTest {
  /** Records each call as "endpoint subEndpoint status reason". */
  private static class RecordingLogger extends IntentLoggerBase {
    /**
     * One entry per call received, in arrival order.
     */
    final List<String> calls = new ArrayList<>();

    @Override
    public void logIntent(String endpointName, String subEndpointName, String status,
        Intent intent) {
      // No reason is appended, so calls arriving through this overload give three words.
      calls.add(endpointName + " " + subEndpointName + " " + status);
    }

    @Override
    public void logIntent(String endpointName, String subEndpointName, String status,
        Intent intent, String reason) {
      calls.add(endpointName + " " + subEndpointName + " " + status + " " + reason);
    }
  }

  @Test
  public void handsEachCallToEveryAddedLogger() {
    RecordingLogger first = new RecordingLogger();
    RecordingLogger second = new RecordingLogger();
    CompositeIntentLogger composite = new CompositeIntentLogger().add(first).add(second);
    Intent intent = new Intent("action");

    // Recorded as "receiver null null": the short form reaches the loggers with a null
    // sub-endpoint and a null status.
    composite.logIntent("receiver", intent);
    // Status.DENY reaches the logger as the string "deny", followed by the reason.
    composite.logIntent("receiver", "sub", IntentLogger.Status.DENY, intent, "untrusted");
    composite.reset();
    // Made after reset, so this call must not reach either logger; the expected lists hold only
    // the first two.
    composite.logIntent("receiver", "sub", IntentLogger.Status.ALLOW, intent);

    for (RecordingLogger logger : new RecordingLogger[] {first, second}) {
      assertEquals(List.of("receiver null null", "receiver sub deny untrusted"), logger.calls);
    }
  }
}
