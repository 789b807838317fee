/*
 * Names the backup job delete action and registers BackupJobDeleteResponse's stream constructor as
 * the reader for its response.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.delete;

import org.opensearch.action.ActionType;

public class BackupJobDeleteAction extends ActionType<BackupJobDeleteResponse> {

    public static final String NAME = "cluster:admin/bpc/backupjob/delete";
    public static final BackupJobDeleteAction INSTANCE = new BackupJobDeleteAction();

    private BackupJobDeleteAction() {
        super(NAME, BackupJobDeleteResponse::new);
    }
}
