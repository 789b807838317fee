/*
 * Registers the cluster action type for forwarding a received broadcast-to-all websocket message,
 * and binds its name to the response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toall;

import org.opensearch.action.ActionType;

public class BroadcastReceivedWebsocketMessageToAllAction extends ActionType<BroadcastReceivedWebsocketMessageToAllResponse> {

    /**
     * The transport action registers under this constant, so both sides share one name.
     */
    public static final String NAME = "cluster:admin/bpc/broadcastwebsocketmessage/toall";
    public static final BroadcastReceivedWebsocketMessageToAllAction INSTANCE = new BroadcastReceivedWebsocketMessageToAllAction();

    private BroadcastReceivedWebsocketMessageToAllAction() {
        super(NAME, BroadcastReceivedWebsocketMessageToAllResponse::new);
    }
}
