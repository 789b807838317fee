/*
 * Builds the outgoing stop message. It has the same three string fields as the start message, in
 * the same order, but its own type.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

public class ReplicationJobStopActionWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "replication_job_stop_action";

    public ReplicationJobStopActionWebsocketMessage(String jobId, String serverUUID, String transactionId) {
        super(TYPE);
        field("jobId", jobId);
        field("serverUUID", serverUUID);
        field("transactionId", transactionId);
    }
}
