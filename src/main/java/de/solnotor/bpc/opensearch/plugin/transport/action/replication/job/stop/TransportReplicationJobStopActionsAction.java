/*
 * Transport handler for stopping replication jobs. It registers under
 * ReplicationJobStopActionsAction.NAME with its readers, and its process hook passes the sender
 * and stop actions to Manager.stopReplicationJobsOnConnectedServers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.stop;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportReplicationJobStopActionsAction extends BpcTransportNodesAction<ReplicationJobStopActionsRequest, ReplicationJobStopActionsResponse> {

    @Inject
    public TransportReplicationJobStopActionsAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // The name and readers must refer to the stop action's types, or messages would be decoded
        // wrongly.
        super(ReplicationJobStopActionsAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobStopActionsRequest::new, ReplicationJobStopActionsResponse::new);
    }

    /**
     * Hook called from the base class; it is stateless and delegates all work.
     */
    @Override
    protected void process(Manager manager, ReplicationJobStopActionsRequest request) {
        manager.stopReplicationJobsOnConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
