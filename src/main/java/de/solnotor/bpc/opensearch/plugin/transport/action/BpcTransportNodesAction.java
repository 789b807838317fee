/*
 * Runs a request on the targeted nodes, where each node forwards it to its local Manager and
 * reports back that it ran. The coordinating node wraps the request in a BpcNodeRequest for each
 * node through newNodeRequest. Each node rebuilds that request with the given reader, runs
 * nodeOperation on the GENERIC pool and answers with a BpcNodeResponse that names itself. The
 * collected answers and failures then go to the ResponseFactory, which builds the subclass's
 * response type. Subclasses supply process and the constructor arguments.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action;

import de.solnotor.bpc.opensearch.plugin.BpcPlugin;
import de.solnotor.bpc.opensearch.plugin.Manager;

import java.io.IOException;
import java.util.List;

import org.opensearch.action.FailedNodeException;
import org.opensearch.action.support.ActionFilters;
import org.opensearch.action.support.nodes.TransportNodesAction;
import org.opensearch.cluster.ClusterName;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.Writeable;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

/**
 * Runs a BpcNodesRequest on its nodes: each node hands it to its Manager on the GENERIC pool.
 */
public abstract class BpcTransportNodesAction<R extends BpcNodesRequest<R, ?>, S extends BpcNodesResponse>
        extends TransportNodesAction<R, S, BpcNodeRequest<R>, BpcNodeResponse> {

    /**
     * Builds the final response from the cluster name, the node answers and the node failures; the
     * response classes' three-argument constructors fit it as method references.
     */
    public interface ResponseFactory<S> {
        S create(ClusterName clusterName, List<BpcNodeResponse> nodes, List<FailedNodeException> failures);
    }

    private final ResponseFactory<S> responseFactory;

    protected BpcTransportNodesAction(String actionName, ThreadPool threadPool, ClusterService clusterService,
                                      TransportService transportService, ActionFilters actionFilters,
                                      Writeable.Reader<R> requestReader, ResponseFactory<S> responseFactory) {
        // The node-level reader hands the same request reader to BpcNodeRequest, so a receiving
        // node can rebuild the full request from the stream.
        super(actionName, threadPool, clusterService, transportService, actionFilters, requestReader,
                in -> new BpcNodeRequest<>(in, requestReader), ThreadPool.Names.GENERIC, BpcNodeResponse.class);
        this.responseFactory = responseFactory;
    }

    /**
     * Hands the request to this node's Manager.
     */
    protected abstract void process(Manager manager, R request);

    @Override
    protected S newResponse(R request, List<BpcNodeResponse> responses, List<FailedNodeException> failures) {
        // Node failures are passed into the response rather than thrown, so this action succeeds
        // even when some nodes failed.
        return responseFactory.create(clusterService.getClusterName(), responses, failures);
    }

    @Override
    protected BpcNodeRequest<R> newNodeRequest(R request) {
        return new BpcNodeRequest<>(request);
    }

    @Override
    protected BpcNodeResponse newNodeResponse(StreamInput in) throws IOException {
        return new BpcNodeResponse(in);
    }

    @Override
    protected BpcNodeResponse nodeOperation(BpcNodeRequest<R> nodeRequest) {
        // The Manager is looked up from the plugin singleton on the node running the operation. An
        // exception thrown by process is reported to the coordinator as a failure for this node,
        // not as a response.
        process(BpcPlugin.getInstance().getManager(), nodeRequest.getRequest());
        // Carries only the local node, which tells the coordinator that the request was handed
        // over here.
        return new BpcNodeResponse(clusterService.localNode());
    }
}
