/*
 * Builds the outgoing start message from three plain strings, written as JSON after the type in
 * the order jobId, serverUUID, transactionId.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

public class ReplicationJobStartActionWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "replication_job_start_action";

    public ReplicationJobStartActionWebsocketMessage(String jobId, String serverUUID, String transactionId) {
        super(TYPE);
        field("jobId", jobId);
        field("serverUUID", serverUUID);
        field("transactionId", transactionId);
    }
}
