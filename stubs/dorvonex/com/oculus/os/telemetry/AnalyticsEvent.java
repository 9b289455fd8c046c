package dorvonex.com.oculus.os.telemetry;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the headset OS telemetry SDK's event (see README): a named event with its extras,
 * in the order they were set.
 */
public class AnalyticsEvent {
  private final String mName;
  private final Map<String, String> mExtras = new LinkedHashMap<>();

  private AnalyticsEvent(String name) {
    mName = name;
  }

  public static AnalyticsEvent newInstance(String name) {
    return new AnalyticsEvent(name);
  }

  public AnalyticsEvent setExtra(String key, String value) {
    mExtras.put(key, value);
    return this;
  }

  public AnalyticsEvent setExtra(String key, String[] values) {
    mExtras.put(key, Arrays.toString(values));
    return this;
  }

  @Override
  public String toString() {
    return mName + " " + mExtras;
  }
}
