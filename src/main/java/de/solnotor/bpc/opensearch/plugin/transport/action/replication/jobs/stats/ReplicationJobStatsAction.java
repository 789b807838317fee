/*
 * Declares the action type for replication job stats, binding its name to the stats response
 * reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.stats;

import org.opensearch.action.ActionType;

public class ReplicationJobStatsAction extends ActionType<ReplicationJobStatsResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/jobs/stats";
    /**
     * Sole instance; the private constructor prevents others.
     */
    public static final ReplicationJobStatsAction INSTANCE = new ReplicationJobStatsAction();

    private ReplicationJobStatsAction() {
        super(NAME, ReplicationJobStatsResponse::new);
    }
}
