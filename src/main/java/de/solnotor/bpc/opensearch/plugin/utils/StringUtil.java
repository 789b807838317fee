/*
 * Small string helpers: a null-or-empty test in which whitespace counts as content, and a random
 * UUID as text.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

import java.util.UUID;

public class StringUtil {

  private StringUtil() {
  }

  public static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }

  public static String randomUUID() {
    return UUID.randomUUID().toString();
  }
}
