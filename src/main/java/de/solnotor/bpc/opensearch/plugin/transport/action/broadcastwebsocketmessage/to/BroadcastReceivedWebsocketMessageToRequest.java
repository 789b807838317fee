package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.to;

import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;

/**
 * Also carries the websocket id and server UUID (both may be null) of the BPC server that sent
 * the message.
 */
public class BroadcastReceivedWebsocketMessageToRequest extends BpcNodesRequest<BroadcastReceivedWebsocketMessageToRequest, BroadcastToWebsocketMessage> {

    private final String websocketId;
    private final String serverUUID;

    public BroadcastReceivedWebsocketMessageToRequest(String sendFromOpenSearchNode, String websocketId, String serverUUID, BroadcastToWebsocketMessage websocketMessage) {
        super(sendFromOpenSearchNode, websocketMessage);
        this.websocketId = websocketId;
        this.serverUUID = serverUUID;
    }

    public BroadcastReceivedWebsocketMessageToRequest(StreamInput in) throws IOException {
        super(in, BroadcastToWebsocketMessage::new);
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
