/*
 * Parses the restart acknowledgement in two steps: canBeCreatedFromMessage matches the type, and
 * createFromMessage builds the object. The fields come from the parent constructor, so a text with
 * a matching type but a missing or malformed field still throws on creation.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import java.io.IOException;
import java.util.Map;

public class ReplicationJobRestartAcknowledgementWebsocketMessage extends ReplicationJobAcknowledgementWebsocketMessage {

    public static final String TYPE = "replication_job_restart_acknowledgement";

    private ReplicationJobRestartAcknowledgementWebsocketMessage(Map<String, Object> map) {
        super(map);
    }

    public static boolean canBeCreatedFromMessage(String message) {
        return ReceivedMessages.hasType(message, TYPE);
    }

    public static ReplicationJobRestartAcknowledgementWebsocketMessage createFromMessage(String message) throws IOException {
        return new ReplicationJobRestartAcknowledgementWebsocketMessage(ReceivedMessages.parse(message, TYPE));
    }
}
