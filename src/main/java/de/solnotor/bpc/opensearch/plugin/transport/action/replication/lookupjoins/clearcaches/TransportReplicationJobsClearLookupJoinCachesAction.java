/*
 * Runs the clear lookup join caches request through the shared base class. The base class gets the
 * action name, the request reader and the response constructor. This subclass supplies only
 * process, which passes the sending node name and DTO to the manager to clear the lookup join
 * caches of replication jobs on the servers connected to the node.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.clearcaches;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportReplicationJobsClearLookupJoinCachesAction extends BpcTransportNodesAction<ReplicationJobsClearLookupJoinCachesRequest, ReplicationJobsClearLookupJoinCachesResponse> {

    @Inject
    public TransportReplicationJobsClearLookupJoinCachesAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        super(ReplicationJobsClearLookupJoinCachesAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobsClearLookupJoinCachesRequest::new, ReplicationJobsClearLookupJoinCachesResponse::new);
    }

    @Override
    protected void process(Manager manager, ReplicationJobsClearLookupJoinCachesRequest request) {
        manager.clearLookupJoinCachesOfReplicationJobsOnConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
