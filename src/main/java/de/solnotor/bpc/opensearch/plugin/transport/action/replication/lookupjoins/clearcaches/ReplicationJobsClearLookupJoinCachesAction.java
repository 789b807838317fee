/*
 * Names the clear lookup join caches transport action and links it to the reader of its response;
 * the private constructor keeps INSTANCE the only object, and NAME must match on every node.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.clearcaches;

import org.opensearch.action.ActionType;

public class ReplicationJobsClearLookupJoinCachesAction extends ActionType<ReplicationJobsClearLookupJoinCachesResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/lookupjoins/clearcaches";
    public static final ReplicationJobsClearLookupJoinCachesAction INSTANCE = new ReplicationJobsClearLookupJoinCachesAction();

    private ReplicationJobsClearLookupJoinCachesAction() {
        super(NAME, ReplicationJobsClearLookupJoinCachesResponse::new);
    }
}
