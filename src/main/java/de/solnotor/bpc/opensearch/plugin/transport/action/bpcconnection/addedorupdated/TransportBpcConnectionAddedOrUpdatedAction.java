/*
 * Spreads an added or updated BPC connection across the targeted nodes through
 * BpcTransportNodesAction, and each node passes the sender value and the connection to its
 * Manager. No master server check happens first, and failed nodes are reported inside the
 * response.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.addedorupdated;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportBpcConnectionAddedOrUpdatedAction extends BpcTransportNodesAction<BpcConnectionAddedOrUpdatedRequest, BpcConnectionAddedOrUpdatedResponse> {

    @Inject
    public TransportBpcConnectionAddedOrUpdatedAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        super(BpcConnectionAddedOrUpdatedAction.NAME, threadPool, clusterService, transportService, actionFilters, BpcConnectionAddedOrUpdatedRequest::new, BpcConnectionAddedOrUpdatedResponse::new);
    }

    @Override
    protected void process(Manager manager, BpcConnectionAddedOrUpdatedRequest request) {
        // Runs on each targeted node, possibly including the node that sent it; the sender value
        // is passed along with the connection.
        manager.processAddedOrUpdatedConnection(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
