package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toall;

import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;

/**
 * Also carries the websocket id and server UUID (both may be null) of the BPC server that sent
 * the message.
 */
public class BroadcastReceivedWebsocketMessageToAllRequest extends BpcNodesRequest<BroadcastReceivedWebsocketMessageToAllRequest, BroadcastToAllWebsocketMessage> {

    private final String websocketId;
    private final String serverUUID;

    public BroadcastReceivedWebsocketMessageToAllRequest(String sendFromOpenSearchNode, String websocketId, String serverUUID, BroadcastToAllWebsocketMessage websocketMessage) {
        super(sendFromOpenSearchNode, websocketMessage);
        this.websocketId = websocketId;
        this.serverUUID = serverUUID;
    }

    public BroadcastReceivedWebsocketMessageToAllRequest(StreamInput in) throws IOException {
        super(in, BroadcastToAllWebsocketMessage::new);
        this.websocketId = in.readOptionalString();
        this.serverUUID = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(websocketId);
        out.writeOptionalString(serverUUID);
    }

    public String getWebsocketId() {
        return websocketId;
    }

    public String getServerUUID() {
        return serverUUID;
    }
}
