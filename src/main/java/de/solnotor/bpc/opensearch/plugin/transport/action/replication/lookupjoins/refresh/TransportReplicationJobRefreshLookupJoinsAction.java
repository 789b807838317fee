/*
 * Runs the refresh lookup joins request through the shared base class. The base class gets the
 * action name, the request reader and the response constructor. This subclass supplies only
 * process, which passes the sending node name and DTO to the manager to refresh the lookup joins
 * of one replication job on the connected servers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refresh;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportReplicationJobRefreshLookupJoinsAction extends BpcTransportNodesAction<ReplicationJobRefreshLookupJoinsRequest, ReplicationJobRefreshLookupJoinsResponse> {

    @Inject
    public TransportReplicationJobRefreshLookupJoinsAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        super(ReplicationJobRefreshLookupJoinsAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobRefreshLookupJoinsRequest::new, ReplicationJobRefreshLookupJoinsResponse::new);
    }

    @Override
    protected void process(Manager manager, ReplicationJobRefreshLookupJoinsRequest request) {
        manager.refreshLookupJoinsOfReplicationJobOnConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
