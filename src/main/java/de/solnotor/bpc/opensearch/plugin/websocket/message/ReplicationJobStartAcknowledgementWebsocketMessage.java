/*
 * Parses the start acknowledgement. canBeCreatedFromMessage is false for any text that is not a
 * JSON object, while createFromMessage throws when the type or a field is wrong.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import java.io.IOException;
import java.util.Map;

public class ReplicationJobStartAcknowledgementWebsocketMessage extends ReplicationJobAcknowledgementWebsocketMessage {

    public static final String TYPE = "replication_job_start_acknowledgement";

    private ReplicationJobStartAcknowledgementWebsocketMessage(Map<String, Object> map) {
        super(map);
    }

    public static boolean canBeCreatedFromMessage(String message) {
        return ReceivedMessages.hasType(message, TYPE);
    }

    public static ReplicationJobStartAcknowledgementWebsocketMessage createFromMessage(String message) throws IOException {
        return new ReplicationJobStartAcknowledgementWebsocketMessage(ReceivedMessages.parse(message, TYPE));
    }
}
