/*
 * Parses the stats response that a server sends back. canBeCreatedFromMessage matches the type.
 * createFromMessage reads communicationId as a string and replicationJobStats as a JSON object,
 * which it passes to the DTO constructor. Unlike the outgoing messages, this class does not
 * implement WebsocketMessage, and its public constructor also lets callers build one directly.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;

import java.io.IOException;
import java.util.Map;

public class ReplicationJobStatsResponseWebsocketMessage {

    public static final String TYPE = "replication_job_stats_response";

    private final String communicationId;
    private final ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobStats;

    public ReplicationJobStatsResponseWebsocketMessage(String communicationId, ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobStats) {
        this.communicationId = communicationId;
        this.replicationJobStats = replicationJobStats;
    }

    public static boolean canBeCreatedFromMessage(String message) {
        return ReceivedMessages.hasType(message, TYPE);
    }

    public static ReplicationJobStatsResponseWebsocketMessage createFromMessage(String message) throws IOException {
        Map<String, Object> map = ReceivedMessages.parse(message, TYPE);
        // Arguments are evaluated left to right, so a missing communicationId is reported before
        // replicationJobStats is looked at. An array or a string under replicationJobStats fails
        // getObject.
        return new ReplicationJobStatsResponseWebsocketMessage(
                ReceivedMessages.getString(map, "communicationId"),
                new ReplicationJobsWithRuntimeStatsFromServerDTO(ReceivedMessages.getObject(map, "replicationJobStats"))
        );
    }

    public String getCommunicationId() {
        return communicationId;
    }

    public ReplicationJobsWithRuntimeStatsFromServerDTO getReplicationJobStats() {
        return replicationJobStats;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{communicationId=" + communicationId + ", replicationJobStats=" + replicationJobStats + "}";
    }
}
