package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads an array of free-form JSON objects, which the DTOs keep as maps.
 */
final class FreeFormObjects {

    private FreeFormObjects() {
    }

    /**
     * A missing key gives an empty list. A value that is not an array of objects is rejected.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> getList(Map<String, Object> map, String key) {
        List<Map<String, Object>> result = new ArrayList<>();
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return result;
        }
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("The value of '" + key + "' is not an array.");
        }
        for (Object element : (List<Object>) value) {
            if (!(element instanceof Map)) {
                throw new IllegalArgumentException("The array '" + key + "' must contain objects only.");
            }
            result.add((Map<String, Object>) element);
        }
        return result;
    }
}
