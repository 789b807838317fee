/*
 * Shared base for the node requests that carry a received websocket message across the cluster.
 * Each subclass fixes the message type T and supplies its stream reader. This class adds two
 * optional strings after the fields that BpcNodesRequest writes.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage;

import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.common.io.stream.Writeable;

/**
 * Also carries the websocket id and server UUID (both may be null) of the BPC server that sent
 * the message.
 */
public abstract class BroadcastReceivedWebsocketMessageRequest<R extends BroadcastReceivedWebsocketMessageRequest<R, T>, T extends Writeable> extends BpcNodesRequest<R, T> {

    private final String websocketId;
    /**
     * The to-all-except-sender transport action passes this value to
     * forwardWebsocketMessageToConnectedServers.
     */
    private final String serverUUID;

    protected BroadcastReceivedWebsocketMessageRequest(String sendFromOpenSearchNode, String websocketId, String serverUUID, T websocketMessage) {
        super(sendFromOpenSearchNode, websocketMessage);
        this.websocketId = websocketId;
        this.serverUUID = serverUUID;
    }

    /**
     * Reads websocketId and then serverUUID after the base fields. The order must match writeTo,
     * or the two values swap or the stream is misread.
     */
    protected BroadcastReceivedWebsocketMessageRequest(StreamInput in, Writeable.Reader<T> websocketMessageReader) throws IOException {
        super(in, websocketMessageReader);
        this.websocketId = in.readOptionalString();
        this.serverUUID = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(websocketId);
        out.writeOptionalString(serverUUID);
    }

    public String getServerUUID() {
        return serverUUID;
    }
}
