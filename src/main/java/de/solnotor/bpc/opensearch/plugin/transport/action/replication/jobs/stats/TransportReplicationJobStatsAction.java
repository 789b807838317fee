/*
 * Fans a replication job stats request out to the cluster's nodes and gathers their answers. The
 * framework wraps the request for each node with newNodeRequest and runs nodeOperation on each
 * target node. It reads each answer back with newNodeResponse and passes the successes and
 * failures to newResponse. Each node reports only on the BPC servers connected to it, which it
 * reaches through the plugin's manager singleton.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.stats;

import de.solnotor.bpc.opensearch.plugin.BpcPlugin;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodeRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.action.FailedNodeException;
import org.opensearch.action.support.ActionFilters;
import org.opensearch.action.support.nodes.TransportNodesAction;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

/**
 * Each node asks its connected BPC servers and waits up to 30 seconds for their answers (GENERIC
 * pool).
 */
public class TransportReplicationJobStatsAction extends TransportNodesAction<ReplicationJobStatsRequest, ReplicationJobStatsResponse, BpcNodeRequest<ReplicationJobStatsRequest>, ReplicationJobStatsNodeResponse> {

    @Inject
    public TransportReplicationJobStatsAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // The readers for the top request and for the wrapped node request must match the writers
        // on the sending node; the node request reader needs the inner request's stream
        // constructor to rebuild the payload.
        super(ReplicationJobStatsAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobStatsRequest::new,
                in -> new BpcNodeRequest<>(in, ReplicationJobStatsRequest::new), ThreadPool.Names.GENERIC, ReplicationJobStatsNodeResponse.class);
    }

    @Override
    protected ReplicationJobStatsResponse newResponse(ReplicationJobStatsRequest request, List<ReplicationJobStatsNodeResponse> responses, List<FailedNodeException> failures) {
        // The cluster name comes from this node's cluster service, not from the request.
        return new ReplicationJobStatsResponse(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected BpcNodeRequest<ReplicationJobStatsRequest> newNodeRequest(ReplicationJobStatsRequest request) {
        return new BpcNodeRequest<>(request);
    }

    @Override
    protected ReplicationJobStatsNodeResponse newNodeResponse(StreamInput in) throws IOException {
        return new ReplicationJobStatsNodeResponse(in);
    }

    /**
     * Runs on each target node: unwraps the request and passes its sending node name and DTO to
     * the manager, and the answer carries the local node as its origin.
     */
    @Override
    protected ReplicationJobStatsNodeResponse nodeOperation(BpcNodeRequest<ReplicationJobStatsRequest> nodeRequest) {
        ReplicationJobStatsRequest request = nodeRequest.getRequest();
        return new ReplicationJobStatsNodeResponse(clusterService.localNode(),
                BpcPlugin.getInstance().getManager().getReplicationJobStatsFromConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO()));
    }
}
