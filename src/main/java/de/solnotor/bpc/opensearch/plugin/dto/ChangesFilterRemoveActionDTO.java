/*
 * Carries a server's request to stop receiving change events for one index or alias, as a server
 * UUID and an index name. It is built from a parsed JSON map or read from a node stream. It is
 * written out again as a stream or as a JSON object with the same two keys.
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
 * A server no longer wants change events of an index or alias.
 */
public class ChangesFilterRemoveActionDTO implements OpenSearchPluginDTO {

    private final String serverUUID;
    private final String index;

    public ChangesFilterRemoveActionDTO(Map<String, Object> map) {
        // serverUUID and index are the only accepted key names, and both values are read with null
        // passed as the default.
        MapUtil.checkForWellKnownKeys(map, Set.of("serverUUID", "index"));
        this.serverUUID = MapUtil.getValueAsString(map, "serverUUID", null);
        this.index = MapUtil.getValueAsString(map, "index", null);
    }

    /**
     * Must mirror writeTo: serverUUID first, then index, each as an optional string so that null
     * values survive the round trip.
     */
    public ChangesFilterRemoveActionDTO(StreamInput in) throws IOException {
        this.serverUUID = in.readOptionalString();
        this.index = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(serverUUID);
        out.writeOptionalString(index);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("serverUUID", serverUUID);
        builder.field("index", index);
        builder.endObject();
        return builder;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
