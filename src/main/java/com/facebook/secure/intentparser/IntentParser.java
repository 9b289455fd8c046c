package com.facebook.secure.intentparser;

import android.content.Intent;
import android.net.Uri;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.secure.sanitizer.SanitizerConfig;
import com.facebook.secure.sanitizer.SensitiveDataSanitizer;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/** Provides utility methods to parsing an Intent. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class IntentParser {

  /** Inner class to hold outcomes from parsing an Intent. */
  public static class ParsedIntent {
    /**
     * Both fields are public, mutable and may be null; they hold whatever the sanitizer returned.
     */
    @Nullable public JSONObject mIntentContent;
    @Nullable public List<Uri> mUris;

    public ParsedIntent(@Nullable JSONObject intentContent, @Nullable List<Uri> uris) {
      mIntentContent = intentContent;
      mUris = uris;
    }
  }

  /**
   * Parse the Intent and return its contents. Pass in the configuration to specify how the parsing
   * behavior and handling of sensitive data within the intent
   *
   * @param intent Intent to be parsed
   * @param queryParamParsingConfig {@link SanitizerConfig} containing configuration for parsing
   *     Uri's in the Intent
   * @param extrasParsingConfig {@link SanitizerConfig} containing configuration for parsing Bundle
   *     extras in the Intent
   * @return ParsedIntent Result of parsing {@link ParsedIntent}
   * @throws JSONException When there is any issue with parsing the intent.
   */
  public static @Nullable ParsedIntent parseIntent(
      @Nullable Intent intent,
      @Nullable SanitizerConfig queryParamParsingConfig,
      @Nullable SanitizerConfig extrasParsingConfig)
      throws JSONException {
    // A null intent returns null rather than a ParsedIntent with null fields, so callers must
    // null-check the result itself.
    if (intent == null) {
      return null;
    } else {
      // A new sanitizer is built on every call, so no state is carried from one parse to the next.
      SensitiveDataSanitizer sanitizer = new SensitiveDataSanitizer();
      SensitiveDataSanitizer.SanitizedIntent sanitizedIntent =
          sanitizer.sanitizeIntent(intent, queryParamParsingConfig, extrasParsingConfig);
      return new ParsedIntent(
          sanitizedIntent.getIntentContent(), sanitizedIntent.getUris());
    }
  }

  /**
   * Parse The Intent and return its contents. Default configuration is used to handle the parsing
   *
   * @param intent Intent to be parsed
   * @return ParsedIntent Result of parsing {@link ParsedIntent}, null if Intent was null.
   * @throws JSONException When there is any issue with parsing the intent.
   */
  public static @Nullable ParsedIntent parseIntent(@Nullable Intent intent) throws JSONException {
    // Both configs are passed as null, leaving sanitizeIntent to decide how a missing config is
    // handled.
    return parseIntent(intent, null, null);
  }
}
