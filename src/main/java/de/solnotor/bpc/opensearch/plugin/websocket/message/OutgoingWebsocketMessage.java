/*
 * Base class for the messages this plugin sends. A subclass constructor passes its type and then
 * adds its fields. Later, getMessageToSend turns the type and fields into JSON text. The fields
 * stay in a map until that call, so every call builds the text again from the values held at that
 * moment. Subclasses only add fields in their constructors, so an instance does not change after
 * it is built.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * A message sent to BPC servers: one JSON object with the "type" and the fields in the order
 * added. DTO fields are written through their toXContent.
 */
abstract class OutgoingWebsocketMessage implements WebsocketMessage {

    private final String type;
    /**
     * LinkedHashMap keeps the insertion order. Adding the same name again replaces the value but
     * keeps the name's first position.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    protected OutgoingWebsocketMessage(String type) {
        this.type = type;
    }

    protected final void field(String name, Object value) {
        fields.put(name, value);
    }

    public String getType() {
        return type;
    }

    @Override
    public String getMessageToSend() throws WebsocketMessageException {
        try (XContentBuilder builder = JsonXContent.contentBuilder()) {
            // The type is always the first key, ahead of all added fields.
            builder.startObject().field("type", type);
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                // A null value fails the instanceof test and goes to the plain field(String,
                // Object) path.
                if (entry.getValue() instanceof ToXContent) {
                    builder.field(entry.getKey(), (ToXContent) entry.getValue());
                } else {
                    builder.field(entry.getKey(), entry.getValue());
                }
            }
            return builder.endObject().toString();
        } catch (IOException | RuntimeException ex) {
            throw new WebsocketMessageException("Failed to create the '" + type + "' websocket message.", ex);
        }
    }

    @Override
    public String toString() {
        // Each value is shown through its own toString. For example, an index_deleted message for
        // "logs" prints IndexDeletedWebsocketMessage{type=index_deleted, index=logs}.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("{type=").append(type);
        fields.forEach((name, value) -> sb.append(", ").append(name).append('=').append(value));
        return sb.append('}').toString();
    }
}
