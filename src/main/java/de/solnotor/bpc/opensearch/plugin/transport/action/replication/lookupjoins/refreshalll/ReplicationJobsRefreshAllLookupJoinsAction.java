/*
 * Names the refresh all lookup joins transport action and links it to the reader of its response;
 * the private constructor keeps INSTANCE the only object, and NAME must match on every node.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refreshalll;

import org.opensearch.action.ActionType;

public class ReplicationJobsRefreshAllLookupJoinsAction extends ActionType<ReplicationJobsRefreshAllLookupJoinsResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/lookupjoins/refreshalll";
    public static final ReplicationJobsRefreshAllLookupJoinsAction INSTANCE = new ReplicationJobsRefreshAllLookupJoinsAction();

    private ReplicationJobsRefreshAllLookupJoinsAction() {
        super(NAME, ReplicationJobsRefreshAllLookupJoinsResponse::new);
    }
}
