/*
 * Request holding a ReplicationJobStopActions payload and the sender's name, built from values or
 * from a stream.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.stop;

import de.solnotor.bpc.opensearch.plugin.ReplicationJobStopActions;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobStopActionsRequest extends BpcNodesRequest<ReplicationJobStopActionsRequest, ReplicationJobStopActions> {

    /**
     * Both values go unchanged to the base class.
     */
    public ReplicationJobStopActionsRequest(String sendFromOpenSearchNode, ReplicationJobStopActions stopActions) {
        super(sendFromOpenSearchNode, stopActions);
    }

    /**
     * Passes ReplicationJobStopActions::new so the base class can read the payload back.
     */
    public ReplicationJobStopActionsRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobStopActions::new);
    }
}
