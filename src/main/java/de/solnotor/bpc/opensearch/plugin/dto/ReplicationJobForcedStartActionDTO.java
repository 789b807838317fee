package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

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
 * Starts a replication job at once on the server that runs it.
 */
public class ReplicationJobForcedStartActionDTO implements OpenSearchPluginDTO {

    private final String replicationJobId;

    public ReplicationJobForcedStartActionDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("replicationJobId"));
        this.replicationJobId = requireReplicationJobId(MapUtil.getValueAsString(map, "replicationJobId", null));
    }

    private static String requireReplicationJobId(String replicationJobId) {
        if (StringUtil.isNullOrEmpty(replicationJobId)) {
            throw new IllegalArgumentException("The field 'replicationJobId' is required.");
        }
        return replicationJobId;
    }

    public ReplicationJobForcedStartActionDTO(StreamInput in) throws IOException {
        this.replicationJobId = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(replicationJobId);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("replicationJobId", replicationJobId);
        builder.endObject();
        return builder;
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
