/*
 * Helpers shared by the incoming message classes. A class first checks the type with hasType, then
 * parse returns the JSON map, and the getters pull typed fields out of that map. Each check fails
 * at once with an IllegalArgumentException that names the field, so a malformed message is
 * rejected before any object is built.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reading of the messages received from BPC servers: one JSON object with a "type".
 */
final class ReceivedMessages {

    private ReceivedMessages() {
    }

    /**
     * Never throws: text that is not a JSON object gives false.
     */
    static boolean hasType(String message, String type) {
        try {
            Map<String, Object> map = JsonUtil.asMap(message);
            // A missing "type", or one that is not a string, compares unequal and gives false.
            return map != null && type.equals(map.get("type"));
        } catch (Exception ex) {
            return false;
        }
    }

    static Map<String, Object> parse(String message, String type) throws IOException {
        Map<String, Object> map = JsonUtil.asMap(message);
        // Unlike hasType, parse lets JSON read errors through as IOException and reports a wrong
        // or missing type as IllegalArgumentException.
        if (map == null || !type.equals(map.get("type"))) {
            throw new IllegalArgumentException("Not a '" + type + "' websocket message.");
        }
        return map;
    }

    static String getString(Map<String, Object> map, String key) {
        return get(map, key, String.class, "a string");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> getObject(Map<String, Object> map, String key) {
        return get(map, key, Map.class, "an object");
    }

    static List<String> getStringList(Map<String, Object> map, String key) {
        List<String> result = new ArrayList<>();
        // The result is a new list. An empty array gives an empty list, and a null element fails
        // the instanceof test, so it is rejected like any other non-string.
        for (Object element : get(map, key, List.class, "an array")) {
            if (!(element instanceof String)) {
                throw new IllegalArgumentException("The field '" + key + "' must be an array of strings.");
            }
            result.add((String) element);
        }
        return result;
    }

    private static <T> T get(Map<String, Object> map, String key, Class<T> clazz, String kind) {
        Object value = map.get(key);
        // isInstance is false for null, so a missing key and a null value both fail and print as
        // "missing". For example, {"jobId": 5} gives "The field 'jobId' must be a string, but is
        // 5.".
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("The field '" + key + "' must be " + kind + ", but is " + (value == null ? "missing" : value) + ".");
        }
        return clazz.cast(value);
    }
}
