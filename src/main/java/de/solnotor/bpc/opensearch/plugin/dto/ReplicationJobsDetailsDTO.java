/*
 * Describes how replication jobs are placed across connected servers: a flag for whether they are
 * spread evenly, one Server entry per server and one Job entry per job with the server it sits on.
 * Values can be built directly, parsed from a map or moved between nodes as binary. The outer
 * class and both nested classes follow the same pattern: the stream constructor reads fields in
 * the exact order writeTo writes them, and toXContent emits the same keys the map constructor
 * accepts.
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
 * How the replication jobs are spread over the connected servers.
 */
public class ReplicationJobsDetailsDTO implements OpenSearchPluginDTO {

    private final boolean equallyDistributed;
    private final List<Server> servers;
    private final List<Job> jobs;

    /**
     * Copies both lists and turns null into an empty list, so toXContent and writeTo can iterate
     * without null checks and later changes to the caller's lists do not show here.
     */
    public ReplicationJobsDetailsDTO(boolean equallyDistributed, List<Server> servers, List<Job> jobs) {
        this.equallyDistributed = equallyDistributed;
        this.servers = servers == null ? new ArrayList<>() : new ArrayList<>(servers);
        this.jobs = jobs == null ? new ArrayList<>() : new ArrayList<>(jobs);
    }

    public ReplicationJobsDetailsDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("equallyDistributed", "servers", "jobs"));
        // A missing flag reads as false, meaning not equally distributed.
        this.equallyDistributed = MapUtil.getValueAsBoolean(map, "equallyDistributed", false);
        this.servers = MapUtil.getArrayValueAsListOfObjects(map, "servers", Server.class);
        this.jobs = MapUtil.getArrayValueAsListOfObjects(map, "jobs", Job.class);
    }

    public ReplicationJobsDetailsDTO(StreamInput in) throws IOException {
        this.equallyDistributed = in.readBoolean();
        // Servers are read before jobs because writeTo writes them in that order; swapping either
        // side would misread the stream.
        this.servers = in.readList(Server::new);
        this.jobs = in.readList(Job::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeBoolean(equallyDistributed);
        out.writeCollection(servers);
        out.writeCollection(jobs);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("equallyDistributed", equallyDistributed);
        // Each Server and Job writes its own object inside its array, giving
        // {"equallyDistributed": ..., "servers": [{...}], "jobs": [{...}]}.
        builder.startArray("servers");
        for (Server server : servers) {
            server.toXContent(builder, params);
        }
        builder.endArray();
        builder.startArray("jobs");
        for (Job job : jobs) {
            job.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }

    /**
     * A connected server that reported its state, with the number of jobs it runs.
     */
    public static class Server implements OpenSearchPluginDTO {

        /**
         * Null when the map has no serverUUID, which is why the stream form uses optional strings.
         */
        private final String serverUUID;
        private final boolean canBeUsedForReplication;
        private final int numberOfJobs;

        public Server(String serverUUID, boolean canBeUsedForReplication, int numberOfJobs) {
            this.serverUUID = serverUUID;
            this.canBeUsedForReplication = canBeUsedForReplication;
            this.numberOfJobs = numberOfJobs;
        }

        public Server(Map<String, Object> map) {
            MapUtil.checkForWellKnownKeys(map, Set.of("serverUUID", "canBeUsedForReplication", "numberOfJobs"));
            this.serverUUID = MapUtil.getValueAsString(map, "serverUUID", null);
            // A missing flag or count falls back to false and 0 rather than failing.
            this.canBeUsedForReplication = MapUtil.getValueAsBoolean(map, "canBeUsedForReplication", false);
            this.numberOfJobs = MapUtil.getValueAsInteger(map, "numberOfJobs", 0);
        }

        public Server(StreamInput in) throws IOException {
            this.serverUUID = in.readOptionalString();
            this.canBeUsedForReplication = in.readBoolean();
            // numberOfJobs travels as a variable-length int, so counts up to 127 take one byte;
            // readVInt and writeVInt must stay paired.
            this.numberOfJobs = in.readVInt();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeOptionalString(serverUUID);
            out.writeBoolean(canBeUsedForReplication);
            out.writeVInt(numberOfJobs);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            builder.field("serverUUID", serverUUID);
            builder.field("canBeUsedForReplication", canBeUsedForReplication);
            builder.field("numberOfJobs", numberOfJobs);
            builder.endObject();
            return builder;
        }

        @Override
        public String toString() {
            return Strings.toString(MediaTypeRegistry.JSON, this);
        }
    }

    /**
     * A replication job, the server it runs on (null if none) and the name of its state.
     */
    public static class Job implements OpenSearchPluginDTO {

        private final String id;
        private final boolean enabled;
        private final int settingsHash;
        private final String serverUUID;
        private final String state;

        public Job(String id, boolean enabled, int settingsHash, String serverUUID, String state) {
            this.id = id;
            this.enabled = enabled;
            this.settingsHash = settingsHash;
            this.serverUUID = serverUUID;
            this.state = state;
        }

        /**
         * Unlike ReplicationJobDTO, nothing here is required: enabled defaults to false,
         * settingsHash to 0, and id, serverUUID and state to null.
         */
        public Job(Map<String, Object> map) {
            MapUtil.checkForWellKnownKeys(map, Set.of("id", "enabled", "settingsHash", "serverUUID", "state"));
            this.id = MapUtil.getValueAsString(map, "id", null);
            this.enabled = MapUtil.getValueAsBoolean(map, "enabled", false);
            this.settingsHash = MapUtil.getValueAsInteger(map, "settingsHash", 0);
            this.serverUUID = MapUtil.getValueAsString(map, "serverUUID", null);
            this.state = MapUtil.getValueAsString(map, "state", null);
        }

        public Job(StreamInput in) throws IOException {
            this.id = in.readOptionalString();
            this.enabled = in.readBoolean();
            // settingsHash uses a fixed four-byte int, so a negative hash encodes in the same four
            // bytes as a positive one, matching writeInt in writeTo.
            this.settingsHash = in.readInt();
            this.serverUUID = in.readOptionalString();
            this.state = in.readOptionalString();
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            // Optional strings write a presence flag first, so a null id, server or state
            // round-trips as null.
            out.writeOptionalString(id);
            out.writeBoolean(enabled);
            out.writeInt(settingsHash);
            out.writeOptionalString(serverUUID);
            out.writeOptionalString(state);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
            builder.startObject();
            // Null fields are still emitted, so a job without a server appears as "serverUUID":
            // null rather than being left out.
            builder.field("id", id);
            builder.field("enabled", enabled);
            builder.field("settingsHash", settingsHash);
            builder.field("serverUUID", serverUUID);
            builder.field("state", state);
            builder.endObject();
            return builder;
        }

        @Override
        public String toString() {
            return Strings.toString(MediaTypeRegistry.JSON, this);
        }
    }
}
