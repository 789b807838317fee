package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;

/**
 * Restarts a replication job on the server that runs it.
 */
public class ReplicationJobRestartActionDTO extends RequiredIdActionDTO {

    public ReplicationJobRestartActionDTO(Map<String, Object> map) {
        super("replicationJobId", map);
    }

    public ReplicationJobRestartActionDTO(StreamInput in) throws IOException {
        super("replicationJobId", in);
    }
}
