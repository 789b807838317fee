/*
 * Holds the servers connected to the cluster and serializes them in list order. The list comes
 * from a given list, from a JSON map's servers array, or from a stream. It is rendered as
 * {"servers": [...]}, where each entry is that server's own JSON.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.core.common.Strings;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * All servers connected to the cluster.
 */
public class ConnectedServersDTO implements OpenSearchPluginDTO {

    private final List<ConnectedServerDTO> servers;

    public ConnectedServersDTO(List<ConnectedServerDTO> servers) {
        // Copies into a new ArrayList so that later changes to the caller's list do not show up
        // here. A null list becomes an empty one.
        this.servers = servers == null ? new ArrayList<>() : new ArrayList<>(servers);
    }

    public ConnectedServersDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("servers"));
        this.servers = MapUtil.getArrayValueAsListOfObjects(map, "servers", ConnectedServerDTO.class);
    }

    public ConnectedServersDTO(StreamInput in) throws IOException {
        // readList reads the count and then each server through its stream constructor, mirroring
        // writeCollection in writeTo.
        this.servers = in.readList(ConnectedServerDTO::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeCollection(servers);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.startArray("servers");
        for (ConnectedServerDTO server : servers) {
            server.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
