/*
 * An outgoing request for backup job infos, tagged with a communicationId; the
 * backup_job_infos_response message carries a communicationId as well.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

public class BackupJobInfosRequestWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "backup_job_infos_request";

    public BackupJobInfosRequestWebsocketMessage(String communicationId) {
        super(TYPE);
        field("communicationId", communicationId);
    }
}
