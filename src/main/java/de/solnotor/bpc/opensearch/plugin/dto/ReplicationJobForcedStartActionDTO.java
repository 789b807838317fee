package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;

/**
 * Starts a replication job at once on the server that runs it.
 */
public class ReplicationJobForcedStartActionDTO extends RequiredIdActionDTO {

    public ReplicationJobForcedStartActionDTO(Map<String, Object> map) {
        super("replicationJobId", map);
    }

    public ReplicationJobForcedStartActionDTO(StreamInput in) throws IOException {
        super("replicationJobId", in);
    }
}
