/*
 * Carries the plugin model as one object with four parts. It is built from values, from a parsed
 * JSON map or from the transport stream, and it is written back to the stream or as JSON. Every
 * constructor puts empty parts in place of missing ones, so the getters and writeTo need a null
 * check only for the master server info.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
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
 * The plugin model the OpenSearch master node sends to a node that just joined. The master server
 * info may be null; the other parts are never null (a missing part becomes an empty one).
 */
public class BpcPluginModelInitDTO implements OpenSearchPluginDTO {

    /**
     * Written and read with the optional stream calls, and left out of the JSON when null.
     */
    private final MasterServerInfo masterServerInfo;
    private final BpcConnections connections;
    private final ChangesFilters changesFilters;
    private final ReplicationJobs replicationJobs;

    /**
     * Passing null for connections, filters or jobs yields new empty instances, so after
     * construction an absent part and an empty part look the same.
     */
    public BpcPluginModelInitDTO(MasterServerInfo masterServerInfo, BpcConnections connections, ChangesFilters changesFilters, ReplicationJobs replicationJobs) {
        this.masterServerInfo = masterServerInfo;
        this.connections = connections == null ? new BpcConnections() : connections;
        this.changesFilters = changesFilters == null ? new ChangesFilters() : changesFilters;
        this.replicationJobs = replicationJobs == null ? new ReplicationJobs() : replicationJobs;
    }

    public BpcPluginModelInitDTO(Map<String, Object> map) {
        // Checks the keys against the four known names before any part is read.
        MapUtil.checkForWellKnownKeys(map, Set.of("masterServerInfo", "connections", "changesFilters", "replicationJobs"));
        Map<String, Object> masterServerInfoMap = getObject(map, "masterServerInfo");
        Map<String, Object> connectionsMap = getObject(map, "connections");
        Map<String, Object> changesFiltersMap = getObject(map, "changesFilters");
        Map<String, Object> replicationJobsMap = getObject(map, "replicationJobs");
        // A missing key, a null map and an explicit JSON null all arrive here as null and
        // therefore become the defaults below.
        this.masterServerInfo = masterServerInfoMap == null ? null : new MasterServerInfo(masterServerInfoMap);
        this.connections = connectionsMap == null ? new BpcConnections() : new BpcConnections(connectionsMap);
        this.changesFilters = changesFiltersMap == null ? new ChangesFilters() : new ChangesFilters(changesFiltersMap);
        this.replicationJobs = replicationJobsMap == null ? new ReplicationJobs() : new ReplicationJobs(replicationJobsMap);
    }

    /**
     * Returns null for a null map or a missing key, and fails on any value that is not an object.
     * For example, "connections": [] or "connections": "x" throws IllegalArgumentException naming
     * the key.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getObject(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value != null && !(value instanceof Map)) {
            throw new IllegalArgumentException("The value of '" + key + "' is not an object.");
        }
        return (Map<String, Object>) value;
    }

    /**
     * Reads in exactly the order writeTo writes: a presence flag with the optional master server
     * info, then connections, filters and jobs. Changing one side without the other breaks the
     * stream between nodes.
     */
    public BpcPluginModelInitDTO(StreamInput in) throws IOException {
        this.masterServerInfo = in.readOptionalWriteable(MasterServerInfo::new);
        this.connections = new BpcConnections(in);
        this.changesFilters = new ChangesFilters(in);
        this.replicationJobs = new ReplicationJobs(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalWriteable(masterServerInfo);
        connections.writeTo(out);
        changesFilters.writeTo(out);
        replicationJobs.writeTo(out);
    }

    /**
     * Writes masterServerInfo only when present, so the key is absent from the JSON rather than
     * null; the other three parts are always written.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        if (masterServerInfo != null) {
            builder.field("masterServerInfo", masterServerInfo, params);
        }
        builder.field("connections", connections, params);
        builder.field("changesFilters", changesFilters, params);
        builder.field("replicationJobs", replicationJobs, params);
        builder.endObject();
        return builder;
    }

    public MasterServerInfo getMasterServerInfo() {
        return masterServerInfo;
    }

    public BpcConnections getConnections() {
        return connections;
    }

    public ChangesFilters getChangesFilters() {
        return changesFilters;
    }

    public ReplicationJobs getReplicationJobs() {
        return replicationJobs;
    }

    @Override
    public String toString() {
        // Renders the same JSON that toXContent builds.
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
