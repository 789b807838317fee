/*
 * Declares the action type for setting replication jobs, with its name and response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.set;

import org.opensearch.action.ActionType;

public class ReplicationJobsSetAction extends ActionType<ReplicationJobsSetResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/jobs/set";
    /**
     * Sole instance; the private constructor prevents others.
     */
    public static final ReplicationJobsSetAction INSTANCE = new ReplicationJobsSetAction();

    private ReplicationJobsSetAction() {
        super(NAME, ReplicationJobsSetResponse::new);
    }
}
