/*
 * Request wrapping a forced-start DTO plus the name of the node that sent it, built from values or
 * read from a stream.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.forcedstart;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobForcedStartRequest extends BpcNodesRequest<ReplicationJobForcedStartRequest, ReplicationJobForcedStartActionDTO> {

    /**
     * Both arguments go as they are to BpcNodesRequest.
     */
    public ReplicationJobForcedStartRequest(String sendFromOpenSearchNode, ReplicationJobForcedStartActionDTO forcedStartAction) {
        super(sendFromOpenSearchNode, forcedStartAction);
    }

    /**
     * Passes the DTO's stream constructor so the base class can rebuild the payload from the
     * stream.
     */
    public ReplicationJobForcedStartRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobForcedStartActionDTO::new);
    }
}
