/*
 * Transport handler for forced replication job starts. It registers under
 * ReplicationJobForcedStartAction.NAME with the request and response readers, and its process hook
 * passes the sender and DTO on to Manager.forcedStartOfReplicationJobOnConnectedServers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.forcedstart;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportReplicationJobForcedStartAction extends BpcTransportNodesAction<ReplicationJobForcedStartRequest, ReplicationJobForcedStartResponse> {

    @Inject
    public TransportReplicationJobForcedStartAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // The name and readers must belong to the same action, or incoming messages would be
        // decoded as the wrong type.
        super(ReplicationJobForcedStartAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobForcedStartRequest::new, ReplicationJobForcedStartResponse::new);
    }

    /**
     * Hook called from the base class; it is stateless and delegates everything.
     */
    @Override
    protected void process(Manager manager, ReplicationJobForcedStartRequest request) {
        manager.forcedStartOfReplicationJobOnConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
