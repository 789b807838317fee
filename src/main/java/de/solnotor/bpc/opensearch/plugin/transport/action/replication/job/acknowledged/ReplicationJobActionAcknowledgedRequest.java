/*
 * Request that carries a replication job acknowledgement DTO together with the sending node's
 * name, built either from those two values or from a stream.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.acknowledged;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobActionAcknowledgementDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobActionAcknowledgedRequest extends BpcNodesRequest<ReplicationJobActionAcknowledgedRequest, ReplicationJobActionAcknowledgementDTO> {

    /**
     * Used on the sending side; both values go unchanged to BpcNodesRequest, which holds them.
     */
    public ReplicationJobActionAcknowledgedRequest(String sendFromOpenSearchNode, ReplicationJobActionAcknowledgementDTO replicationJobActionAcknowledgement) {
        super(sendFromOpenSearchNode, replicationJobActionAcknowledgement);
    }

    /**
     * Used on the receiving side; the DTO's stream constructor is handed to the base class so it
     * can rebuild the payload.
     */
    public ReplicationJobActionAcknowledgedRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobActionAcknowledgementDTO::new);
    }
}
