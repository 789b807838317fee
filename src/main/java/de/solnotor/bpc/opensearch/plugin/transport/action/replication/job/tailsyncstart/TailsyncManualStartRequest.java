/*
 * Request wrapping a manual tailsync start DTO plus the sender's name, built from values or from a
 * stream.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.tailsyncstart;

import de.solnotor.bpc.opensearch.plugin.dto.TailsyncManualStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class TailsyncManualStartRequest extends BpcNodesRequest<TailsyncManualStartRequest, TailsyncManualStartActionDTO> {

    /**
     * Both arguments go as they are to BpcNodesRequest.
     */
    public TailsyncManualStartRequest(String sendFromOpenSearchNode, TailsyncManualStartActionDTO manualStartAction) {
        super(sendFromOpenSearchNode, manualStartAction);
    }

    /**
     * Supplies the DTO's stream constructor so the base class can rebuild the payload.
     */
    public TailsyncManualStartRequest(StreamInput in) throws IOException {
        super(in, TailsyncManualStartActionDTO::new);
    }
}
