/*
 * Request holding a restart DTO and the sending node's name, built from those values or from a
 * stream.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.restart;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobRestartRequest extends BpcNodesRequest<ReplicationJobRestartRequest, ReplicationJobRestartActionDTO> {

    /**
     * Both values go unchanged to the base class.
     */
    public ReplicationJobRestartRequest(String sendFromOpenSearchNode, ReplicationJobRestartActionDTO restartAction) {
        super(sendFromOpenSearchNode, restartAction);
    }

    /**
     * Supplies the DTO's stream constructor so the base class can rebuild the restart payload.
     */
    public ReplicationJobRestartRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobRestartActionDTO::new);
    }
}
