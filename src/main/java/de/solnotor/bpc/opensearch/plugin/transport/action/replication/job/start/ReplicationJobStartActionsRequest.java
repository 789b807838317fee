/*
 * Request carrying a ReplicationJobStartActions payload and the sender's name, built from values
 * or from a stream.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.start;

import de.solnotor.bpc.opensearch.plugin.ReplicationJobStartActions;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobStartActionsRequest extends BpcNodesRequest<ReplicationJobStartActionsRequest, ReplicationJobStartActions> {

    /**
     * Both arguments are passed as they are to BpcNodesRequest.
     */
    public ReplicationJobStartActionsRequest(String sendFromOpenSearchNode, ReplicationJobStartActions startActions) {
        super(sendFromOpenSearchNode, startActions);
    }

    /**
     * Passes ReplicationJobStartActions::new so the base class can read the payload back.
     */
    public ReplicationJobStartActionsRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobStartActions::new);
    }
}
