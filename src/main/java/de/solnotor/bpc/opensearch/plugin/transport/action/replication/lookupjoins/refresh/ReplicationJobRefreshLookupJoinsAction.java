/*
 * Names the refresh lookup joins transport action and links it to the reader of its response; the
 * private constructor keeps INSTANCE the only object, and NAME must match on every node.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refresh;

import org.opensearch.action.ActionType;

public class ReplicationJobRefreshLookupJoinsAction extends ActionType<ReplicationJobRefreshLookupJoinsResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/lookupjoins/refresh";
    public static final ReplicationJobRefreshLookupJoinsAction INSTANCE = new ReplicationJobRefreshLookupJoinsAction();

    private ReplicationJobRefreshLookupJoinsAction() {
        super(NAME, ReplicationJobRefreshLookupJoinsResponse::new);
    }
}
