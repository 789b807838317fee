/*
 * Builds the outgoing restart message. The action DTO is stored under "restartAction" for the
 * parent class to write out as JSON.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;

public class ReplicationJobRestartWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "replication_job_restart";

    public ReplicationJobRestartWebsocketMessage(ReplicationJobRestartActionDTO restartAction) {
        super(TYPE);
        field("restartAction", restartAction);
    }
}
