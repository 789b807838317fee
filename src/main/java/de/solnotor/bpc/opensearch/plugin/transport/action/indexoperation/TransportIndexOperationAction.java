/*
 * Runs the index-operation action on each node. The per-node hook passes the sending node name and
 * the IndexOperationDTO to the Manager's sendIndexOperationToConnectedServers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.indexoperation;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportIndexOperationAction extends BpcTransportNodesAction<IndexOperationRequest, IndexOperationResponse> {

    /**
     * OpenSearch's injector builds this action from the thread pool, cluster service, transport
     * service and action filters.
     */
    @Inject
    public TransportIndexOperationAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // Pairs the action name with its request and response readers, so messages from other
        // nodes can be decoded.
        super(IndexOperationAction.NAME, threadPool, clusterService, transportService, actionFilters, IndexOperationRequest::new, IndexOperationResponse::new);
    }

    @Override
    protected void process(Manager manager, IndexOperationRequest request) {
        manager.sendIndexOperationToConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
