/*
 * Transport handler for replication job restarts. It registers under
 * ReplicationJobRestartAction.NAME with its request and response readers, and hands the sender and
 * DTO of each request to Manager.restartOfReplicationJobOnConnectedServers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.restart;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportReplicationJobRestartAction extends BpcTransportNodesAction<ReplicationJobRestartRequest, ReplicationJobRestartResponse> {

    @Inject
    public TransportReplicationJobRestartAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // Registration ties the action name to these readers; they must stay consistent with
        // ReplicationJobRestartAction.
        super(ReplicationJobRestartAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobRestartRequest::new, ReplicationJobRestartResponse::new);
    }

    /**
     * Hook called from the base class; it keeps no state and delegates all work to the Manager.
     */
    @Override
    protected void process(Manager manager, ReplicationJobRestartRequest request) {
        manager.restartOfReplicationJobOnConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
