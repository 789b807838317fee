/*
 * Parses the stop acknowledgement the same way as the other acknowledgements. createFromMessage
 * throws IOException for unreadable JSON and IllegalArgumentException for a wrong type or field.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import java.io.IOException;
import java.util.Map;

public class ReplicationJobStopAcknowledgementWebsocketMessage extends ReplicationJobAcknowledgementWebsocketMessage {

    public static final String TYPE = "replication_job_stop_acknowledgement";

    private ReplicationJobStopAcknowledgementWebsocketMessage(Map<String, Object> map) {
        super(map);
    }

    public static boolean canBeCreatedFromMessage(String message) {
        return ReceivedMessages.hasType(message, TYPE);
    }

    public static ReplicationJobStopAcknowledgementWebsocketMessage createFromMessage(String message) throws IOException {
        return new ReplicationJobStopAcknowledgementWebsocketMessage(ReceivedMessages.parse(message, TYPE));
    }
}
