/*
 * Builds the HTTP User-Agent strings for the app. value() formats the full string once from the
 * build version, the Android release and the device model, then caches it in a volatile field. Two
 * threads may race on the first call, but each computes the same text, so either write is fine.
 * The header parts pass through headerSafe, and the version through numericVersion, so the result
 * stays short and uses only plain characters. An example result is "HuixuntongAndroid/1.0.2
 * (Android 14; Pixel 8) Mobile".
 */
package xyz.elrolin.huixuntong;

import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppUserAgent {
  private static final int MAX_PART_CHARS = 40;
  private static final Pattern NUMERIC_VERSION =
    Pattern.compile("^\\d{1,4}(?:\\.\\d{1,4}){1,3}(?=$|[^0-9.])");
  private static volatile String value;

  private AppUserAgent() {}

  public static String value() {
    String next = value;
    if (next == null) {
      next = format(version(), Build.VERSION.RELEASE, Build.MODEL);
      value = next;
    }
    return next;
  }

  public static String minimal() {
    return "HuixuntongAndroid/" + version();
  }

  public static String version() {
    return numericVersion(BuildConfig.VERSION_NAME);
  }

  static String numericVersion(String rawVersion) {
    Matcher matcher = NUMERIC_VERSION.matcher(rawVersion == null ? "" : rawVersion);
    // The pattern is anchored at the start, so "12.3.4-rc1" gives "12.3.4", while "v1.0" or a bare
    // "5" gives "0.0.0".
    return matcher.find() ? matcher.group() : "0.0.0";
  }

  static String format(String version, String androidRelease, String deviceModel) {
    return "HuixuntongAndroid/"
      + version
      + " (Android "
      + headerSafe(androidRelease)
      + "; "
      + headerSafe(deviceModel)
      + ") Mobile";
  }

  static String headerSafe(String input) {
    if (input == null) {
      return "unknown";
    }
    StringBuilder output = new StringBuilder(Math.min(input.length(), MAX_PART_CHARS));
    // The 40-character cap counts characters before trimming, so the result can be shorter than
    // 40.
    for (int i = 0; i < input.length() && output.length() < MAX_PART_CHARS; i += 1) {
      char value = input.charAt(i);
      boolean printable =
        (value >= 'A' && value <= 'Z')
          || (value >= 'a' && value <= 'z')
          || (value >= '0' && value <= '9')
          || value == ' '
          || value == '.'
          || value == '_'
          || value == '-'
          || value == '+';
      // Any other character becomes '_', so "Pixel 8 (Pro)" gives "Pixel 8 _Pro_".
      output.append(printable ? value : '_');
    }
    String safe = output.toString().trim();
    return safe.isEmpty() ? "unknown" : safe;
  }

}
