/*
 * Merges the per-node answers of the replication job stats action into one DTO for rendering. The
 * base class keeps the cluster name, the successful node answers and the failed nodes.
 * readNodesFrom and writeNodesTo move the node list over the wire, and each element is read back
 * through the node response's stream constructor. toXContent builds the merged DTO anew on each
 * call, so every render reflects the current node list.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.stats;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;

import java.io.IOException;
import java.util.List;

import org.opensearch.action.FailedNodeException;
import org.opensearch.action.support.nodes.BaseNodesResponse;
import org.opensearch.cluster.ClusterName;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContentObject;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * The stats of all nodes, rendered as one DTO holding the servers of every node.
 */
public class ReplicationJobStatsResponse extends BaseNodesResponse<ReplicationJobStatsNodeResponse> implements ToXContentObject {

    public ReplicationJobStatsResponse(ClusterName clusterName, List<ReplicationJobStatsNodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    /**
     * Reads the cluster name, nodes and failures in the order the base class writes them; the node
     * list itself comes through readNodesFrom.
     */
    public ReplicationJobStatsResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<ReplicationJobStatsNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        return in.readList(ReplicationJobStatsNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<ReplicationJobStatsNodeResponse> nodes) throws IOException {
        out.writeList(nodes);
    }

    /**
     * Flattens the servers of all successful nodes into one DTO, in node order and then server
     * order; failed nodes add nothing, and no nodes gives an empty DTO. Example: node A with
     * servers s1 and s2 and node B with s3 give s1, s2, s3.
     */
    public ReplicationJobsWithRuntimeStatsFromAllServersDTO getReplicationJobStatsFromAllServers() {
        ReplicationJobsWithRuntimeStatsFromAllServersDTO merged = new ReplicationJobsWithRuntimeStatsFromAllServersDTO();
        for (ReplicationJobStatsNodeResponse node : getNodes()) {
            for (ReplicationJobsWithRuntimeStatsFromServerDTO server : node.getReplicationJobStats().getServers()) {
                merged.add(server);
            }
        }
        return merged;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return getReplicationJobStatsFromAllServers().toXContent(builder, params);
    }
}
