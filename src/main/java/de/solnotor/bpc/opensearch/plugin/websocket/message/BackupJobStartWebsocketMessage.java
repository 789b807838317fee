/*
 * An outgoing message of type backup_job_start that carries the start action DTO in the field
 * backupJobStartAction.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;

public class BackupJobStartWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "backup_job_start";

    public BackupJobStartWebsocketMessage(BackupJobStartActionDTO backupJobStartAction) {
        super(TYPE);
        field("backupJobStartAction", backupJobStartAction);
    }
}
