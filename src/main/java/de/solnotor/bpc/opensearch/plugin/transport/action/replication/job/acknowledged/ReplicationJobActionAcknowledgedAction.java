/*
 * Declares the action type for replication job acknowledgements, pairing its name with the
 * response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.acknowledged;

import org.opensearch.action.ActionType;

public class ReplicationJobActionAcknowledgedAction extends ActionType<ReplicationJobActionAcknowledgedResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/job/acknowledged";
    /**
     * Sole instance, since the constructor is private; the transport action registers under this
     * same NAME constant.
     */
    public static final ReplicationJobActionAcknowledgedAction INSTANCE = new ReplicationJobActionAcknowledgedAction();

    private ReplicationJobActionAcknowledgedAction() {
        super(NAME, ReplicationJobActionAcknowledgedResponse::new);
    }
}
