/*
 * Reads typed values and nested DTO collections from maps parsed from JSON, and also builds and
 * checks such maps. Every getter treats a null map like a missing key. Number and Boolean values
 * are used directly, and other values are converted from their text. createObjects backs both
 * collection getters and turns each array element into a DTO through the creator's map
 * constructor.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTOCreator;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTOInstantiationException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MapUtil {

  private MapUtil() {
  }

  /**
   * Key, value, key, value, ... into a modifiable map.
   */
  public static Map<String, Object> mapOf(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    // Reads the values two at a time: a trailing key without a value is dropped, and a later
    // duplicate key overwrites the earlier one. Example: ("a", 1, "b") gives {a=1}. A key that is
    // not a String throws ClassCastException.
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /**
   * Throws an IllegalArgumentException that names every key of the map that is not well known.
   */
  public static void checkForWellKnownKeys(Map<String, Object> map, Set<String> wellKnownKeys) {
    // A null map has no keys and always passes the check.
    if (map == null) {
      return;
    }
    // The TreeSet copy sorts the unknown keys for a stable message and leaves the caller's map
    // untouched. Example: keys {x, a, id} with well-known {id} report [a, x].
    Set<String> unknownKeys = new TreeSet<>(map.keySet());
    unknownKeys.removeAll(wellKnownKeys);
    if (!unknownKeys.isEmpty()) {
      throw new IllegalArgumentException("Unknown keys " + unknownKeys + ", expected only " + new TreeSet<>(wellKnownKeys));
    }
  }

  public static String getValueAsString(Map<String, Object> map, String key, String defaultValue) {
    // A value that is not a String gives its toString, so 5 gives "5"; only a missing or null
    // value gives the default.
    Object value = map == null ? null : map.get(key);
    return value == null ? defaultValue : value.toString();
  }

  public static Boolean getValueAsBoolean(Map<String, Object> map, String key, Boolean defaultValue) {
    Object value = map == null ? null : map.get(key);
    // Any other value is parsed from its text, where only "true" in any case gives true, so "yes"
    // or 1 give false rather than the default.
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    return value == null ? defaultValue : Boolean.valueOf(value.toString());
  }

  public static Integer getValueAsInteger(Map<String, Object> map, String key, Integer defaultValue) {
    Object value = map == null ? null : map.get(key);
    // intValue truncates toward zero and wraps a long out of int range; text is parsed strictly.
    // Example: 2.9 gives 2, while "2.9" throws NumberFormatException.
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return value == null ? defaultValue : Integer.valueOf(value.toString());
  }

  public static Long getValueAsLong(Map<String, Object> map, String key, Long defaultValue) {
    Object value = map == null ? null : map.get(key);
    // longValue truncates a decimal, so 7.8 gives 7; text such as "12" is parsed, and any other
    // text throws NumberFormatException.
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    return value == null ? defaultValue : Long.valueOf(value.toString());
  }

  /**
   * The value is an ISO-8601 instant string, such as written by TimestampUtil.formatAsIsoInstantString.
   */
  public static Instant getValueAsInstant(Map<String, Object> map, String key, Instant defaultValue) {
    Object value = map == null ? null : map.get(key);
    // Text that Instant.parse rejects throws DateTimeParseException instead of giving the default.
    return value == null ? defaultValue : Instant.parse(value.toString());
  }

  public static <T extends OpenSearchPluginDTO> List<T> getArrayValueAsListOfObjects(Map<String, Object> map, String key, Class<T> clazz) {
    // Keeps the array's order and its duplicates.
    return createObjects(map, key, clazz, new ArrayList<>());
  }

  public static <T extends OpenSearchPluginDTO> Set<T> getArrayValueAsSetOfObjects(Map<String, Object> map, String key, Class<T> clazz) {
    // Equal DTOs collapse by their equals and hashCode, and the array's order is lost.
    return createObjects(map, key, clazz, new HashSet<>());
  }

  /**
   * Each element of the array is a map given to the class's map constructor. A missing key gives
   * an empty collection.
   */
  @SuppressWarnings("unchecked")
  private static <T extends OpenSearchPluginDTO, C extends Collection<T>> C createObjects(Map<String, Object> map, String key, Class<T> clazz, C result) {
    Object value = map == null ? null : map.get(key);
    // A missing or null value gives the empty collection passed in, never null.
    if (value == null) {
      return result;
    }
    if (!(value instanceof List)) {
      throw new IllegalArgumentException("The value of '" + key + "' is not an array.");
    }
    // An element that is not a map, or a DTO that fails to build, aborts the whole read, so the
    // caller never gets a partly filled collection.
    try {
      for (Object element : (List<Object>) value) {
        result.add(OpenSearchPluginDTOCreator.newInstance(clazz, (Map<String, Object>) element));
      }
    } catch (OpenSearchPluginDTOInstantiationException | ClassCastException ex) {
      throw new IllegalArgumentException("Failed to read the entries of '" + key + "'.", ex);
    }
    return result;
  }
}
