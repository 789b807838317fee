/*
 * Carries the UUID of a server that is to be removed from every changes filter. It can be created
 * directly from a UUID, from a parsed JSON map with the single key serverUUID, or from a node
 * stream. It is written out as a stream or as a one-field JSON object.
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
 * Removes a server from every changes filter.
 */
public class ChangesFilterRemoveAllActionDTO implements OpenSearchPluginDTO {

    private final String serverUUID;

    /**
     * This direct constructor does no key checks. A null UUID is kept as it is and written later
     * as an optional string.
     */
    public ChangesFilterRemoveAllActionDTO(String serverUUID) {
        this.serverUUID = serverUUID;
    }

    public ChangesFilterRemoveAllActionDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("serverUUID"));
        this.serverUUID = MapUtil.getValueAsString(map, "serverUUID", null);
    }

    /**
     * Counterpart of writeTo: the optional read matches writeOptionalString, so a null UUID
     * round-trips.
     */
    public ChangesFilterRemoveAllActionDTO(StreamInput in) throws IOException {
        this.serverUUID = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(serverUUID);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("serverUUID", serverUUID);
        builder.endObject();
        return builder;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
