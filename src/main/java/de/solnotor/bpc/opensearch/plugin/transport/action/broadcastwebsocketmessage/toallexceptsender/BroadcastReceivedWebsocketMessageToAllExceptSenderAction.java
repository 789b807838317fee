/*
 * Registers the cluster action type for forwarding a received broadcast-to-all-except-sender
 * websocket message, and binds its name to the response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toallexceptsender;

import org.opensearch.action.ActionType;

public class BroadcastReceivedWebsocketMessageToAllExceptSenderAction extends ActionType<BroadcastReceivedWebsocketMessageToAllExceptSenderResponse> {

    /**
     * The transport action registers under this same constant, so changing it here changes both
     * sides together.
     */
    public static final String NAME = "cluster:admin/bpc/broadcastwebsocketmessage/toallexceptsender";
    public static final BroadcastReceivedWebsocketMessageToAllExceptSenderAction INSTANCE = new BroadcastReceivedWebsocketMessageToAllExceptSenderAction();

    private BroadcastReceivedWebsocketMessageToAllExceptSenderAction() {
        super(NAME, BroadcastReceivedWebsocketMessageToAllExceptSenderResponse::new);
    }
}
