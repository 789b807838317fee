/*
 * Holds one changes filter as a server sees it: an index name and the modified-sources-only flag,
 * without the server UUID that ChangesFilterAddActionDTO also carries. It is built directly, from
 * a JSON map or from a stream. FiltersDTO keys its collection on getIndex.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.opensearch.core.common.Strings;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * One changes filter as shown to a server: the index and its modified-sources-only flag.
 */
public class FilterDTO implements OpenSearchPluginDTO {

    private final String index;
    private final boolean sendIndexEventsOnlyForModifiedSources;

    public FilterDTO(String index, boolean sendIndexEventsOnlyForModifiedSources) {
        this.index = index;
        this.sendIndexEventsOnlyForModifiedSources = sendIndexEventsOnlyForModifiedSources;
    }

    public FilterDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("index", "sendIndexEventsOnlyForModifiedSources"));
        // index is read with a null default and the flag with a false default. A filter whose
        // index is null is later dropped by FiltersDTO.setFilter.
        this.index = MapUtil.getValueAsString(map, "index", null);
        this.sendIndexEventsOnlyForModifiedSources = MapUtil.getValueAsBoolean(map, "sendIndexEventsOnlyForModifiedSources", false);
    }

    /**
     * Must stay in step with writeTo: the optional index comes first, then the flag as a plain
     * boolean.
     */
    public FilterDTO(StreamInput in) throws IOException {
        this.index = in.readOptionalString();
        this.sendIndexEventsOnlyForModifiedSources = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(index);
        out.writeBoolean(sendIndexEventsOnlyForModifiedSources);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("index", index);
        builder.field("sendIndexEventsOnlyForModifiedSources", sendIndexEventsOnlyForModifiedSources);
        builder.endObject();
        return builder;
    }

    public String getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
