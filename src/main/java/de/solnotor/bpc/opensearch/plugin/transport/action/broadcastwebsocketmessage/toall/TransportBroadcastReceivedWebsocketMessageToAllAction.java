/*
 * Runs the broadcast-to-all action on each node. The per-node hook forwards the carried
 * BroadcastToAllWebsocketMessage and the sending node name to the Manager's
 * forwardWebsocketMessageToConnectedServers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toall;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportBroadcastReceivedWebsocketMessageToAllAction extends BpcTransportNodesAction<BroadcastReceivedWebsocketMessageToAllRequest, BroadcastReceivedWebsocketMessageToAllResponse> {

    @Inject
    public TransportBroadcastReceivedWebsocketMessageToAllAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // Binds the action name to the request and response stream constructors, so the base class
        // can decode requests arriving from other nodes as well as the combined response.
        super(BroadcastReceivedWebsocketMessageToAllAction.NAME, threadPool, clusterService, transportService, actionFilters, BroadcastReceivedWebsocketMessageToAllRequest::new, BroadcastReceivedWebsocketMessageToAllResponse::new);
    }

    @Override
    protected void process(Manager manager, BroadcastReceivedWebsocketMessageToAllRequest request) {
        // Uses the same Manager overload as the broadcast-to action, without the server UUID.
        manager.forwardWebsocketMessageToConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
