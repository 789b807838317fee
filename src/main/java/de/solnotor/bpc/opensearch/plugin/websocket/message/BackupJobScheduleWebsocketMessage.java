/*
 * An outgoing message of type backup_job_schedule that carries the schedule action DTO in the
 * field backupJobScheduleAction.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;

public class BackupJobScheduleWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "backup_job_schedule";

    public BackupJobScheduleWebsocketMessage(BackupJobScheduleActionDTO backupJobScheduleAction) {
        super(TYPE);
        field("backupJobScheduleAction", backupJobScheduleAction);
    }
}
