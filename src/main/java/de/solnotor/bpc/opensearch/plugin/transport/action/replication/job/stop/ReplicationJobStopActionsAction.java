/*
 * Declares the action type for stopping replication jobs, with its name and response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.stop;

import org.opensearch.action.ActionType;

public class ReplicationJobStopActionsAction extends ActionType<ReplicationJobStopActionsResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/job/stop";
    /**
     * Sole instance; the private constructor prevents others.
     */
    public static final ReplicationJobStopActionsAction INSTANCE = new ReplicationJobStopActionsAction();

    private ReplicationJobStopActionsAction() {
        super(NAME, ReplicationJobStopActionsResponse::new);
    }
}
