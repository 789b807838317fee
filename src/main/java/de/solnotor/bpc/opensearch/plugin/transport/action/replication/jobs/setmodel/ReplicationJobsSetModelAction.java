/*
 * Declares the action type for setting the replication job model, with its name and response
 * reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.setmodel;

import org.opensearch.action.ActionType;

public class ReplicationJobsSetModelAction extends ActionType<ReplicationJobsSetModelResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/jobs/setmodel";
    /**
     * Sole instance; the transport handler registers under the same NAME.
     */
    public static final ReplicationJobsSetModelAction INSTANCE = new ReplicationJobsSetModelAction();

    private ReplicationJobsSetModelAction() {
        super(NAME, ReplicationJobsSetModelResponse::new);
    }
}
