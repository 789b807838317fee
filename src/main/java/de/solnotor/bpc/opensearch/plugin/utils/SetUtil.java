/*
 * Builds a modifiable HashSet from varargs; duplicates collapse, a null element is allowed, and a
 * null array throws NullPointerException.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SetUtil {

  private SetUtil() {
  }

  /**
   * A modifiable set, unlike Set.of.
   */
  @SafeVarargs
  public static <T> Set<T> setOf(T... values) {
    return new HashSet<>(Arrays.asList(values));
  }
}
