/*
 * Node request carrying a BroadcastToWebsocketMessage together with the sender's node name,
 * websocket id and server UUID.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.to;

import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.BroadcastReceivedWebsocketMessageRequest;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class BroadcastReceivedWebsocketMessageToRequest extends BroadcastReceivedWebsocketMessageRequest<BroadcastReceivedWebsocketMessageToRequest, BroadcastToWebsocketMessage> {

    public BroadcastReceivedWebsocketMessageToRequest(String sendFromOpenSearchNode, String websocketId, String serverUUID, BroadcastToWebsocketMessage websocketMessage) {
        super(sendFromOpenSearchNode, websocketId, serverUUID, websocketMessage);
    }

    /**
     * Stream constructor used on receiving nodes. Passing BroadcastToWebsocketMessage::new tells
     * the base class how to decode the message before it reads the two optional strings.
     */
    public BroadcastReceivedWebsocketMessageToRequest(StreamInput in) throws IOException {
        super(in, BroadcastToWebsocketMessage::new);
    }
}
