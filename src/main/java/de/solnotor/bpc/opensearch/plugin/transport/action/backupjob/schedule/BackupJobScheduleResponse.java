/*
 * Response of the backup job schedule action, using the shared BpcNodesResponse shape. The
 * three-argument constructor fits ResponseFactory, and the stream constructor fits the reader that
 * BackupJobScheduleAction registers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.schedule;

import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodeResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesResponse;

import java.io.IOException;
import java.util.List;

import org.opensearch.action.FailedNodeException;
import org.opensearch.cluster.ClusterName;
import org.opensearch.core.common.io.stream.StreamInput;

public class BackupJobScheduleResponse extends BpcNodesResponse {

    public BackupJobScheduleResponse(ClusterName clusterName, List<BpcNodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public BackupJobScheduleResponse(StreamInput in) throws IOException {
        super(in);
    }
}
