/*
 * Runs the refresh all lookup joins request through the shared base class. The base class gets the
 * action name, the request reader and the response constructor. This subclass supplies only
 * process, which passes the sending node name and DTO to the manager to refresh the lookup joins
 * of every replication job on the connected servers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refreshalll;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportReplicationJobsRefreshAllLookupJoinsAction extends BpcTransportNodesAction<ReplicationJobsRefreshAllLookupJoinsRequest, ReplicationJobsRefreshAllLookupJoinsResponse> {

    @Inject
    public TransportReplicationJobsRefreshAllLookupJoinsAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        super(ReplicationJobsRefreshAllLookupJoinsAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobsRefreshAllLookupJoinsRequest::new, ReplicationJobsRefreshAllLookupJoinsResponse::new);
    }

    @Override
    protected void process(Manager manager, ReplicationJobsRefreshAllLookupJoinsRequest request) {
        manager.refreshLookupJoinsOfAllReplicationJobsOnConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
