/*
 * Request carrying a stats query DTO and the sender's name, built from those values or from a
 * stream.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.stats;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobStatsGetActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobStatsRequest extends BpcNodesRequest<ReplicationJobStatsRequest, ReplicationJobStatsGetActionDTO> {

    /**
     * Both arguments go unchanged to BpcNodesRequest.
     */
    public ReplicationJobStatsRequest(String sendFromOpenSearchNode, ReplicationJobStatsGetActionDTO replicationJobStatsGetAction) {
        super(sendFromOpenSearchNode, replicationJobStatsGetAction);
    }

    /**
     * Supplies ReplicationJobStatsGetActionDTO::new so the base class can read back the query
     * payload.
     */
    public ReplicationJobStatsRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobStatsGetActionDTO::new);
    }
}
