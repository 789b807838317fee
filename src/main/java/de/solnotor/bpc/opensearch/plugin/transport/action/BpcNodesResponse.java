/*
 * Collects the per-node answers and node failures of one multi-node request and can fold the
 * failures into one exception. The node list is written and read with the matching writeList and
 * readList, using BpcNodeResponse's stream constructor for each entry.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.opensearch.OpenSearchException;
import org.opensearch.action.FailedNodeException;
import org.opensearch.action.support.nodes.BaseNodeResponse;
import org.opensearch.action.support.nodes.BaseNodesResponse;
import org.opensearch.cluster.ClusterName;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;

/**
 * The answers of all nodes a BpcNodesRequest ran on.
 */
public class BpcNodesResponse extends BaseNodesResponse<BpcNodeResponse> {

    public BpcNodesResponse(ClusterName clusterName, List<BpcNodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public BpcNodesResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<BpcNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        return in.readList(BpcNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<BpcNodeResponse> nodes) throws IOException {
        out.writeList(nodes);
    }

    /**
     * Aggregates this response's own failures.
     */
    public OpenSearchException createAggregatedException() {
        return createAggregatedException(this);
    }

    /**
     * One exception that names each failed node and holds each node's failure as suppressed.
     */
    public static OpenSearchException createAggregatedException(BaseNodesResponse<? extends BaseNodeResponse> response) {
        // Two failed nodes a and b give the message "Failed on the nodes a (x), b (y)"; with no
        // failures the message ends after "nodes " and nothing is suppressed.
        OpenSearchException aggregated = new OpenSearchException("Failed on the nodes " + response.failures().stream()
                .map(failure -> failure.nodeId() + " (" + failure.getDetailedMessage() + ")")
                .collect(Collectors.joining(", ")));
        response.failures().forEach(aggregated::addSuppressed);
        return aggregated;
    }
}
