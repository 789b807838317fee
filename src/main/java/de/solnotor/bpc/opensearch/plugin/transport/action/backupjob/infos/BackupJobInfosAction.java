/*
 * Names the backup job infos action and registers BackupJobInfosResponse's stream constructor to
 * read its response.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.infos;

import org.opensearch.action.ActionType;

public class BackupJobInfosAction extends ActionType<BackupJobInfosResponse> {

    public static final String NAME = "cluster:admin/bpc/backupjob/infos";
    public static final BackupJobInfosAction INSTANCE = new BackupJobInfosAction();

    private BackupJobInfosAction() {
        super(NAME, BackupJobInfosResponse::new);
    }
}
