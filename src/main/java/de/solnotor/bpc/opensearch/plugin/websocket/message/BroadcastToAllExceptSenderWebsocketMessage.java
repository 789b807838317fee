/*
 * Holds one text message in two forms: parsed from received text, and sent between nodes as a
 * Writeable. createFromMessage takes the message field once canBeCreatedFromMessage has matched
 * the type. The stream constructor and writeTo move that single string between nodes, so the two
 * must stay in step.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.common.io.stream.Writeable;

/**
 * The message is relayed as plain text to the BPC servers connected to every node, except the sender.
 */
public class BroadcastToAllExceptSenderWebsocketMessage implements Writeable {

    public static final String TYPE = "broadcast_to_all_except_sender";

    private final String message;

    public BroadcastToAllExceptSenderWebsocketMessage(String message) {
        this.message = message;
    }

    public BroadcastToAllExceptSenderWebsocketMessage(StreamInput in) throws IOException {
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
    public static BroadcastToAllExceptSenderWebsocketMessage createFromMessage(String message) throws IOException {
        return new BroadcastToAllExceptSenderWebsocketMessage(ReceivedMessages.getString(ReceivedMessages.parse(message, TYPE), "message"));
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{message=" + message + "}";
    }
}
