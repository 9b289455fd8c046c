/*
 * Immutable key pairing an app name with an optional activity; equality and hashing cover both
 * fields. It can be formatted in full or as a short display name.
 */
package com.lorletix.ovrmonitormetricsservice;

public class AppNameActivity {
  private final String name;
  private final String activity;

  public AppNameActivity(String name, String activity) {
    this.name = name;
    this.activity = activity;
  }

  public String getName() {
    return name;
  }

  public boolean hasActivity() {
    return activity != null;
  }

  public String getActivity() {
    return activity;
  }

  public String getFullName() {
    // Example: name "a.b.Game" with activity "Main" gives "a.b.Game/Main", and a null activity
    // gives just "a.b.Game".
    return name + (hasActivity() ? "/" + activity : "");
  }

  public String getShortName() {
    // Keeps only the last dot-separated segment of the name.
    String[] nameParts = name.split("\\.");
    String shortName = nameParts[nameParts.length - 1];

    if (activity != null) {
      // Split before each capital letter and before each digit.
      // Check the last part to see if it's numeric without other words.
      String[] activityParts = activity.split("(?=[A-Z])|(?=\\d)");

      if (activityParts[activityParts.length - 1].matches("\\d+")) {
        shortName += "/" + activityParts[activityParts.length - 1];
      }
    }

    return shortName;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof AppNameActivity)) {
      return false;
    }

    AppNameActivity other = (AppNameActivity) obj;

    return name.equals(other.name)
        && (activity == null ? other.activity == null : activity.equals(other.activity));
  }

  @Override
  public int hashCode() {
    // Combines both fields the same way equals compares them, with a null activity contributing 0.
    int result = name.hashCode();
    result = 31 * result + (activity != null ? activity.hashCode() : 0);
    return result;
  }
}
