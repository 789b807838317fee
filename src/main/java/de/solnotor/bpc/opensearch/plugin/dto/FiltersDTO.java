/*
 * Collects changes filters into a map keyed by index name, so each index has at most one filter
 * and output comes in index order. Every constructor path passes its elements through setFilter,
 * which applies the deduplication and null rules.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.opensearch.core.common.Strings;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * The changes filters, at most one per index, ordered by index.
 */
public class FiltersDTO implements OpenSearchPluginDTO {

    /**
     * A TreeMap sorts by index, so for input indexes b then a, both the JSON and the stream list a
     * first.
     */
    private final Map<String, FilterDTO> filters = new TreeMap<>();

    public FiltersDTO() {
    }

    public FiltersDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("filters"));
        // Going through setFilter collapses duplicates in the input: for filters a(true) then
        // a(false), only a(false) remains.
        for (FilterDTO filter : MapUtil.getArrayValueAsListOfObjects(map, "filters", FilterDTO.class)) {
            setFilter(filter);
        }
    }

    public FiltersDTO(StreamInput in) throws IOException {
        // Filters read from the stream pass through setFilter again, so the same deduplication and
        // null rules hold on this path.
        for (FilterDTO filter : in.readList(FilterDTO::new)) {
            setFilter(filter);
        }
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // Writes the values in key order as a counted list.
        out.writeCollection(filters.values());
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.startArray("filters");
        for (FilterDTO filter : filters.values()) {
            filter.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    /**
     * Replaces the filter of the same index, if there is one. A filter without index is ignored.
     */
    public void setFilter(FilterDTO filter) {
        // The null check on the index also keeps a null key out of the TreeMap.
        if (filter != null && filter.getIndex() != null) {
            filters.put(filter.getIndex(), filter);
        }
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
