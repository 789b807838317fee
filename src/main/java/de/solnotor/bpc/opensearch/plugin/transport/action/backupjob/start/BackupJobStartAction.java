/*
 * Names the backup job start action and registers BackupJobStartResponse's stream constructor to
 * read its response.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.start;

import org.opensearch.action.ActionType;

public class BackupJobStartAction extends ActionType<BackupJobStartResponse> {

    public static final String NAME = "cluster:admin/bpc/backupjob/start";
    public static final BackupJobStartAction INSTANCE = new BackupJobStartAction();

    private BackupJobStartAction() {
        super(NAME, BackupJobStartResponse::new);
    }
}
