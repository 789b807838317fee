/*
 * Converts instants to text and to local time, passing null through unchanged.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class TimestampUtil {

  private TimestampUtil() {
  }

  /**
   * An Instant has no zone, so the current instant is the same in UTC as anywhere.
   */
  public static Instant nowInUtc() {
    return Instant.now();
  }

  public static String formatAsIsoInstantString(Instant instant) {
    // ISO_INSTANT writes the time in UTC ending in Z, which is the form MapUtil.getValueAsInstant
    // parses back.
    return instant == null ? null : DateTimeFormatter.ISO_INSTANT.format(instant);
  }

  /**
   * In the local time zone of this node.
   */
  public static LocalDateTime asLocalDateTime(Instant instant) {
    return instant == null ? null : LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
  }
}
