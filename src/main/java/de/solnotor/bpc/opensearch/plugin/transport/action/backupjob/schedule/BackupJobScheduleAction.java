/*
 * Names the backup job schedule action and registers BackupJobScheduleResponse's stream
 * constructor to read its response.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.schedule;

import org.opensearch.action.ActionType;

public class BackupJobScheduleAction extends ActionType<BackupJobScheduleResponse> {

    public static final String NAME = "cluster:admin/bpc/backupjob/schedule";
    public static final BackupJobScheduleAction INSTANCE = new BackupJobScheduleAction();

    private BackupJobScheduleAction() {
        super(NAME, BackupJobScheduleResponse::new);
    }
}
