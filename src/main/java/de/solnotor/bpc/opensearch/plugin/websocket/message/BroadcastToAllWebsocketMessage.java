/*
 * Holds one text message in two forms: parsed from received text, and sent between nodes as a
 * Writeable. createFromMessage reads the message field once canBeCreatedFromMessage has matched
 * the type. The stream constructor and writeTo carry that single string, so the two must stay in
 * step.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.common.io.stream.Writeable;

/**
 * The message is relayed as plain text to the BPC servers connected to every node.
 */
public class BroadcastToAllWebsocketMessage implements Writeable {

    public static final String TYPE = "broadcast_to_all";

    private final String message;

    public BroadcastToAllWebsocketMessage(String message) {
        this.message = message;
    }

    public BroadcastToAllWebsocketMessage(StreamInput in) throws IOException {
        // Precondition: the message is non-null, because writeString writes no null marker.
        this.message = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(message);
    }

    public static boolean canBeCreatedFromMessage(String message) {
        return ReceivedMessages.hasType(message, TYPE);
    }

    /**
     * Only the message field is taken; any other field in the received text is ignored.
     */
    public static BroadcastToAllWebsocketMessage createFromMessage(String message) throws IOException {
        return new BroadcastToAllWebsocketMessage(ReceivedMessages.getString(ReceivedMessages.parse(message, TYPE), "message"));
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{message=" + message + "}";
    }
}
