/*
 * Runs the broadcast-to action on each node. The per-node hook passes the sending node name and
 * the BroadcastToWebsocketMessage to the Manager's forwardWebsocketMessageToConnectedServers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.to;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportBroadcastReceivedWebsocketMessageToAction extends BpcTransportNodesAction<BroadcastReceivedWebsocketMessageToRequest, BroadcastReceivedWebsocketMessageToResponse> {

    /**
     * OpenSearch's injector supplies the dependencies.
     */
    @Inject
    public TransportBroadcastReceivedWebsocketMessageToAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        super(BroadcastReceivedWebsocketMessageToAction.NAME, threadPool, clusterService, transportService, actionFilters, BroadcastReceivedWebsocketMessageToRequest::new, BroadcastReceivedWebsocketMessageToResponse::new);
    }

    @Override
    protected void process(Manager manager, BroadcastReceivedWebsocketMessageToRequest request) {
        // Only the sender node name and the message reach the Manager here; the except-sender
        // variant also passes the server UUID.
        manager.forwardWebsocketMessageToConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
