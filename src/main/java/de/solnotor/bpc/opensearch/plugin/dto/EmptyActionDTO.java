/*
 * Base for actions with no payload. The map constructor accepts no keys, the stream form writes
 * nothing and the JSON is an empty object.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * An action on all replication jobs. It has no fields; its JSON is {}.
 */
public abstract class EmptyActionDTO implements OpenSearchPluginDTO {

    protected EmptyActionDTO(Map<String, Object> map) {
        // Passes an empty set of accepted key names, so no key in the map is among the accepted
        // ones.
        MapUtil.checkForWellKnownKeys(map, Set.of());
    }

    protected EmptyActionDTO() {
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // nothing to write
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        // Returns the same text that toXContent produces, without building any JSON.
        return "{}";
    }
}
