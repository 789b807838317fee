/*
 * Registers the cluster action type for forwarding a received broadcast-to websocket message, and
 * binds its name to the response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.to;

import org.opensearch.action.ActionType;

public class BroadcastReceivedWebsocketMessageToAction extends ActionType<BroadcastReceivedWebsocketMessageToResponse> {

    /**
     * The transport action registers under this same constant.
     */
    public static final String NAME = "cluster:admin/bpc/broadcastwebsocketmessage/to";
    public static final BroadcastReceivedWebsocketMessageToAction INSTANCE = new BroadcastReceivedWebsocketMessageToAction();

    private BroadcastReceivedWebsocketMessageToAction() {
        super(NAME, BroadcastReceivedWebsocketMessageToResponse::new);
    }
}
