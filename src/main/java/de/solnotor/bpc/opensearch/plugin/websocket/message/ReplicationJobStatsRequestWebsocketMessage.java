/*
 * Builds the outgoing stats request, whose only field after the type is a communicationId. The
 * stats response in this package carries the same field.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

public class ReplicationJobStatsRequestWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "replication_job_stats_request";

    public ReplicationJobStatsRequestWebsocketMessage(String communicationId) {
        super(TYPE);
        field("communicationId", communicationId);
    }
}
