/*
 * Declares the action type for restarting a replication job, with its name and response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.restart;

import org.opensearch.action.ActionType;

public class ReplicationJobRestartAction extends ActionType<ReplicationJobRestartResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/job/restart";
    /**
     * Sole instance; the private constructor allows no other.
     */
    public static final ReplicationJobRestartAction INSTANCE = new ReplicationJobRestartAction();

    private ReplicationJobRestartAction() {
        super(NAME, ReplicationJobRestartResponse::new);
    }
}
