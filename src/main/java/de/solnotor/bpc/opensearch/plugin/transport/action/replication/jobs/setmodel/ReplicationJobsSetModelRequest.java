/*
 * Request carrying a ReplicationJobs payload and the sender's name, and, unlike the other requests
 * here, an explicit list of DiscoveryNode targets.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.setmodel;

import de.solnotor.bpc.opensearch.plugin.ReplicationJobs;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobsSetModelRequest extends BpcNodesRequest<ReplicationJobsSetModelRequest, ReplicationJobs> {

    /**
     * The node list is passed to BpcNodesRequest as an extra argument that the other requests in
     * this package tree do not supply.
     */
    public ReplicationJobsSetModelRequest(String sendFromOpenSearchNode, List<DiscoveryNode> nodes, ReplicationJobs replicationJobs) {
        super(sendFromOpenSearchNode, nodes, replicationJobs);
    }

    /**
     * Reads only the sender and payload, through ReplicationJobs::new.
     */
    public ReplicationJobsSetModelRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobs::new);
    }
}
