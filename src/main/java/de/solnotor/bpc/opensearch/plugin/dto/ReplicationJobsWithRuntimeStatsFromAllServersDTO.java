/*
 * Collects the per-server stats answers to one request into a single list that can be serialized
 * as binary or JSON. One lock on the instance guards the list: add, getServers, writeTo and
 * toXContent all synchronize, and toString reaches toXContent, so no output sees a half-appended
 * list. Answers stay in the order add was called.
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
 * The answers of all servers to one stats request. Answers arrive on several websocket threads,
 * hence the synchronized methods.
 */
public class ReplicationJobsWithRuntimeStatsFromAllServersDTO implements OpenSearchPluginDTO {

    private final List<ReplicationJobsWithRuntimeStatsFromServerDTO> servers;

    /**
     * Starts empty so answers can be appended with add as they arrive.
     */
    public ReplicationJobsWithRuntimeStatsFromAllServersDTO() {
        this.servers = new ArrayList<>();
    }

    public ReplicationJobsWithRuntimeStatsFromAllServersDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("servers"));
        this.servers = MapUtil.getArrayValueAsListOfObjects(map, "servers", ReplicationJobsWithRuntimeStatsFromServerDTO.class);
    }

    public ReplicationJobsWithRuntimeStatsFromAllServersDTO(StreamInput in) throws IOException {
        // Copies into an ArrayList so the instance can keep growing through add after being read
        // from the stream.
        this.servers = new ArrayList<>(in.readList(ReplicationJobsWithRuntimeStatsFromServerDTO::new));
    }

    @Override
    public synchronized void writeTo(StreamOutput out) throws IOException {
        out.writeCollection(servers);
    }

    @Override
    public synchronized XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.startArray("servers");
        for (ReplicationJobsWithRuntimeStatsFromServerDTO server : servers) {
            server.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    /**
     * A null answer is ignored.
     */
    public synchronized void add(ReplicationJobsWithRuntimeStatsFromServerDTO server) {
        if (server != null) {
            servers.add(server);
        }
    }

    public synchronized List<ReplicationJobsWithRuntimeStatsFromServerDTO> getServers() {
        // Returns a copy made under the lock, so callers can iterate over it while other threads
        // keep adding.
        return new ArrayList<>(servers);
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
