/*
 * Declares the action type for starting replication jobs, binding its name to the response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.start;

import org.opensearch.action.ActionType;

public class ReplicationJobStartActionsAction extends ActionType<ReplicationJobStartActionsResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/job/start";
    /**
     * Sole instance; the transport handler registers under this same NAME.
     */
    public static final ReplicationJobStartActionsAction INSTANCE = new ReplicationJobStartActionsAction();

    private ReplicationJobStartActionsAction() {
        super(NAME, ReplicationJobStartActionsResponse::new);
    }
}
