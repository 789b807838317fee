/*
 * Holds a text message and the UUIDs of the servers it is meant for, in two forms: parsed from
 * received text, and sent between nodes as a Writeable. createFromMessage reads the receivers list
 * and the message from the parsed map once the type has matched. The stream constructor and
 * writeTo carry both values in the same order.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.common.io.stream.Writeable;

/**
 * The message is relayed as plain text to the receivers, the UUIDs of BPC servers connected to
 * any node.
 */
public class BroadcastToWebsocketMessage implements Writeable {

    public static final String TYPE = "broadcast_to";

    private final List<String> receivers;
    private final String message;

    public BroadcastToWebsocketMessage(List<String> receivers, String message) {
        this.receivers = receivers;
        this.message = message;
    }

    public BroadcastToWebsocketMessage(StreamInput in) throws IOException {
        // The read order, receivers then message, must mirror writeTo exactly, or the string
        // list's count would be read as text.
        this.receivers = in.readStringList();
        this.message = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The receivers go out as a counted list of strings, and neither the list nor the message
        // may be null.
        out.writeStringCollection(receivers);
        out.writeString(message);
    }

    public static boolean canBeCreatedFromMessage(String message) {
        return ReceivedMessages.hasType(message, TYPE);
    }

    public static BroadcastToWebsocketMessage createFromMessage(String message) throws IOException {
        // Parsing the text once lets both fields be read from the same map.
        Map<String, Object> map = ReceivedMessages.parse(message, TYPE);
        return new BroadcastToWebsocketMessage(ReceivedMessages.getStringList(map, "receivers"), ReceivedMessages.getString(map, "message"));
    }

    public List<String> getReceivers() {
        return receivers;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{receivers=" + receivers + ", message=" + message + "}";
    }
}
