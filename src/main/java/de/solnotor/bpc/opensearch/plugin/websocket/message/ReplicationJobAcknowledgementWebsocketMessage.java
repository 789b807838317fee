/*
 * Base class for the parsed acknowledgements. Each subclass passes the map from
 * ReceivedMessages.parse to this constructor, which reads the four fields and keeps them in final
 * fields. Every check happens in the constructor, so an instance never exists with one of these
 * fields missing or of the wrong kind.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import java.time.Instant;
import java.util.Map;

/**
 * A BPC server's acknowledgement of a replication job action: jobId, serverUUID, transactionId
 * and sendedAt (ISO-8601), all required.
 */
abstract class ReplicationJobAcknowledgementWebsocketMessage {

    private final String jobId;
    private final String serverUUID;
    private final String transactionId;
    private final Instant sendedAtInUtc;

    protected ReplicationJobAcknowledgementWebsocketMessage(Map<String, Object> map) {
        // The fields are read in this order, so when several are missing the error names the first
        // one, jobId.
        this.jobId = ReceivedMessages.getString(map, "jobId");
        this.serverUUID = ReceivedMessages.getString(map, "serverUUID");
        this.transactionId = ReceivedMessages.getString(map, "transactionId");
        // On unreadable text Instant.parse throws DateTimeParseException. That is a
        // RuntimeException, so it is not covered by the IOException that createFromMessage
        // declares.
        this.sendedAtInUtc = Instant.parse(ReceivedMessages.getString(map, "sendedAt"));
    }

    public String getJobId() {
        return jobId;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Instant getSendedAtInUtc() {
        return sendedAtInUtc;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{jobId=" + jobId + ", serverUUID=" + serverUUID + ", transactionId=" + transactionId + ", sendedAt=" + sendedAtInUtc + "}";
    }
}
