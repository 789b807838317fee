/*
 * An outgoing message of type backup_job_delete that carries the delete action DTO in the field
 * backupJobDeleteAction.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobDeleteActionDTO;

public class BackupJobDeleteWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "backup_job_delete";

    public BackupJobDeleteWebsocketMessage(BackupJobDeleteActionDTO backupJobDeleteAction) {
        super(TYPE);
        field("backupJobDeleteAction", backupJobDeleteAction);
    }
}
