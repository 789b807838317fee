/*
 * Runs the broadcast-to-all-except-sender action on each node. The per-node hook hands the sending
 * node name, the message and the originating server's UUID to the Manager.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toallexceptsender;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportBroadcastReceivedWebsocketMessageToAllExceptSenderAction extends BpcTransportNodesAction<BroadcastReceivedWebsocketMessageToAllExceptSenderRequest, BroadcastReceivedWebsocketMessageToAllExceptSenderResponse> {

    @Inject
    public TransportBroadcastReceivedWebsocketMessageToAllExceptSenderAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // Registers under the except-sender action name with its request and response readers.
        super(BroadcastReceivedWebsocketMessageToAllExceptSenderAction.NAME, threadPool, clusterService, transportService, actionFilters, BroadcastReceivedWebsocketMessageToAllExceptSenderRequest::new, BroadcastReceivedWebsocketMessageToAllExceptSenderResponse::new);
    }

    @Override
    protected void process(Manager manager, BroadcastReceivedWebsocketMessageToAllExceptSenderRequest request) {
        // Of the three broadcast actions, only this one passes getServerUUID. The value may be
        // null, since it travels as an optional string.
        manager.forwardWebsocketMessageToConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO(), request.getServerUUID());
    }
}
