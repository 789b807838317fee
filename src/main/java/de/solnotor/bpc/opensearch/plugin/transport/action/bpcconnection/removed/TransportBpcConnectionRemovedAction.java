/*
 * Handles the BPC connection removed action on each node. The per-node hook process receives the
 * node's Manager and the decoded request, and passes the sending node's name and the carried DTO
 * to processRemovedConnection.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.removed;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportBpcConnectionRemovedAction extends BpcTransportNodesAction<BpcConnectionRemovedRequest, BpcConnectionRemovedResponse> {

    @Inject
    public TransportBpcConnectionRemovedAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // The action name and the two stream constructors passed here let the base class register
        // the action and decode requests and responses arriving from other nodes.
        super(BpcConnectionRemovedAction.NAME, threadPool, clusterService, transportService, actionFilters, BpcConnectionRemovedRequest::new, BpcConnectionRemovedResponse::new);
    }

    @Override
    protected void process(Manager manager, BpcConnectionRemovedRequest request) {
        manager.processRemovedConnection(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
