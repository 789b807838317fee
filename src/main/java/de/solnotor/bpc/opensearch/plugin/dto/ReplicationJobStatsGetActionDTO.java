package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;

/**
 * Asks the connected servers for the runtime stats of their replication jobs. The communication id matches the answers to this request.
 */
public class ReplicationJobStatsGetActionDTO extends CommunicationIdActionDTO {

    public ReplicationJobStatsGetActionDTO() {
        super();
    }

    public ReplicationJobStatsGetActionDTO(Map<String, Object> map) {
        super(map);
    }

    public ReplicationJobStatsGetActionDTO(StreamInput in) throws IOException {
        super(in);
    }
}
