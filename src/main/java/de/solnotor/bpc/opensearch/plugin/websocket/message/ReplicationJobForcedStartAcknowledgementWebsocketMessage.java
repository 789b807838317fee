/*
 * Parses the acknowledgement of a forced start. Callers test the received text with
 * canBeCreatedFromMessage and then call createFromMessage; because the constructor is private,
 * there is no other way to get an instance. The type check does not check the fields, so
 * createFromMessage can still throw after it returned true.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import java.io.IOException;
import java.util.Map;

public class ReplicationJobForcedStartAcknowledgementWebsocketMessage extends ReplicationJobAcknowledgementWebsocketMessage {

    public static final String TYPE = "replication_job_forced_start_acknowledgement";

    private ReplicationJobForcedStartAcknowledgementWebsocketMessage(Map<String, Object> map) {
        super(map);
    }

    public static boolean canBeCreatedFromMessage(String message) {
        return ReceivedMessages.hasType(message, TYPE);
    }

    public static ReplicationJobForcedStartAcknowledgementWebsocketMessage createFromMessage(String message) throws IOException {
        return new ReplicationJobForcedStartAcknowledgementWebsocketMessage(ReceivedMessages.parse(message, TYPE));
    }
}
