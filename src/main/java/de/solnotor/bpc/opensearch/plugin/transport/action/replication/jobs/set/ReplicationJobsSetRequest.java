/*
 * Request carrying a ReplicationJobs payload and the sender's name, built from values or from a
 * stream.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.set;

import de.solnotor.bpc.opensearch.plugin.ReplicationJobs;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobsSetRequest extends BpcNodesRequest<ReplicationJobsSetRequest, ReplicationJobs> {

    /**
     * Both values go unchanged to the base class.
     */
    public ReplicationJobsSetRequest(String sendFromOpenSearchNode, ReplicationJobs latestJobs) {
        super(sendFromOpenSearchNode, latestJobs);
    }

    /**
     * Passes ReplicationJobs::new so the base class can read the jobs back.
     */
    public ReplicationJobsSetRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobs::new);
    }
}
