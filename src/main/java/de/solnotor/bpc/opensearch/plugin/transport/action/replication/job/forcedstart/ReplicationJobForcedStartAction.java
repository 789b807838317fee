/*
 * Declares the action type for a forced start of a replication job, binding its name to the
 * response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.forcedstart;

import org.opensearch.action.ActionType;

public class ReplicationJobForcedStartAction extends ActionType<ReplicationJobForcedStartResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/job/forcedstart";
    /**
     * Sole instance; the private constructor blocks any other, and the transport handler uses the
     * same NAME.
     */
    public static final ReplicationJobForcedStartAction INSTANCE = new ReplicationJobForcedStartAction();

    private ReplicationJobForcedStartAction() {
        super(NAME, ReplicationJobForcedStartResponse::new);
    }
}
