/*
 * Builds the outgoing forced-start message. The action DTO is stored under "forcedStartAction" and
 * is turned into JSON by the parent class.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;

public class ReplicationJobForcedStartWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "replication_job_forced_start";

    public ReplicationJobForcedStartWebsocketMessage(ReplicationJobForcedStartActionDTO forcedStartAction) {
        super(TYPE);
        field("forcedStartAction", forcedStartAction);
    }
}
