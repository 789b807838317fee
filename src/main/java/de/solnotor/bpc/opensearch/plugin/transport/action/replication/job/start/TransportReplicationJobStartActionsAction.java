/*
 * Transport handler for starting replication jobs. It registers under
 * ReplicationJobStartActionsAction.NAME with matching readers and passes each request's sender and
 * start actions to Manager.startReplicationJobsOnConnectedServers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.start;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportReplicationJobStartActionsAction extends BpcTransportNodesAction<ReplicationJobStartActionsRequest, ReplicationJobStartActionsResponse> {

    @Inject
    public TransportReplicationJobStartActionsAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // The readers given here decode this action's own request and response types on the wire.
        super(ReplicationJobStartActionsAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobStartActionsRequest::new, ReplicationJobStartActionsResponse::new);
    }

    /**
     * Hook called from the base class; it delegates everything and holds no state.
     */
    @Override
    protected void process(Manager manager, ReplicationJobStartActionsRequest request) {
        manager.startReplicationJobsOnConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
