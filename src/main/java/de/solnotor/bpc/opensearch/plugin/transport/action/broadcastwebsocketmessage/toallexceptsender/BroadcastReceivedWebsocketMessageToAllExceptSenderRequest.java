/*
 * Node request carrying a BroadcastToAllExceptSenderWebsocketMessage with the sending node name,
 * websocket id and server UUID. The transport action passes the server UUID on to the Manager to
 * identify the BPC server that sent the message.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toallexceptsender;

import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.BroadcastReceivedWebsocketMessageRequest;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class BroadcastReceivedWebsocketMessageToAllExceptSenderRequest extends BroadcastReceivedWebsocketMessageRequest<BroadcastReceivedWebsocketMessageToAllExceptSenderRequest, BroadcastToAllExceptSenderWebsocketMessage> {

    public BroadcastReceivedWebsocketMessageToAllExceptSenderRequest(String sendFromOpenSearchNode, String websocketId, String serverUUID, BroadcastToAllExceptSenderWebsocketMessage websocketMessage) {
        super(sendFromOpenSearchNode, websocketId, serverUUID, websocketMessage);
    }

    /**
     * Reads the message with its own constructor before the two optional strings, mirroring
     * writeTo.
     */
    public BroadcastReceivedWebsocketMessageToAllExceptSenderRequest(StreamInput in) throws IOException {
        super(in, BroadcastToAllExceptSenderWebsocketMessage::new);
    }
}
