/*
 * Parses JSON text into a map with the OpenSearch JSON parser.
 */
package de.solnotor.bpc.opensearch.plugin.utils;

import java.io.IOException;
import java.util.Map;

import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.xcontent.DeprecationHandler;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentParser;

public class JsonUtil {

  private JsonUtil() {
  }

  /**
   * Null for null, blank or "null". Anything else must be a JSON object, otherwise an IOException
   * is thrown.
   */
  public static Map<String, Object> asMap(String json) throws IOException {
    // Surrounding whitespace is ignored, so " null " also gives null; callers must handle a null
    // map, which the MapUtil getters accept.
    if (json == null || json.isBlank() || json.trim().equals("null")) {
      return null;
    }
    // Any runtime error from the parser is rethrown as an IOException with the cause kept, and the
    // parser is closed either way.
    try (XContentParser parser = JsonXContent.jsonXContent.createParser(
        NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, json)) {
      return parser.map();
    } catch (RuntimeException ex) {
      throw new IOException("Not a valid JSON object: " + ex.getMessage(), ex);
    }
  }
}
