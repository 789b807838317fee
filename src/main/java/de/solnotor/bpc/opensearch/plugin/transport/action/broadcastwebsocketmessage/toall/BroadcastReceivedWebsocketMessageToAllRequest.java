/*
 * Node request carrying a BroadcastToAllWebsocketMessage, the sending node name, and the optional
 * websocket id and server UUID of the originating server.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toall;

import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.BroadcastReceivedWebsocketMessageRequest;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class BroadcastReceivedWebsocketMessageToAllRequest extends BroadcastReceivedWebsocketMessageRequest<BroadcastReceivedWebsocketMessageToAllRequest, BroadcastToAllWebsocketMessage> {

    public BroadcastReceivedWebsocketMessageToAllRequest(String sendFromOpenSearchNode, String websocketId, String serverUUID, BroadcastToAllWebsocketMessage websocketMessage) {
        super(sendFromOpenSearchNode, websocketId, serverUUID, websocketMessage);
    }

    /**
     * Decodes the message with BroadcastToAllWebsocketMessage::new. The base class then reads the
     * two optional strings in the order that writeTo wrote them.
     */
    public BroadcastReceivedWebsocketMessageToAllRequest(StreamInput in) throws IOException {
        super(in, BroadcastToAllWebsocketMessage::new);
    }
}
