/*
 * Transport handler for manual tailsync starts. It registers under TailsyncManualStartAction.NAME
 * with matching readers, and forwards each request's sender and DTO to
 * Manager.manualStartOfTailsyncOnConnectedServers.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.tailsyncstart;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportTailsyncManualStartAction extends BpcTransportNodesAction<TailsyncManualStartRequest, TailsyncManualStartResponse> {

    @Inject
    public TransportTailsyncManualStartAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // These readers decode this action's request and response types on the wire.
        super(TailsyncManualStartAction.NAME, threadPool, clusterService, transportService, actionFilters, TailsyncManualStartRequest::new, TailsyncManualStartResponse::new);
    }

    /**
     * Hook called from the base class; it holds no state and delegates all work.
     */
    @Override
    protected void process(Manager manager, TailsyncManualStartRequest request) {
        manager.manualStartOfTailsyncOnConnectedServers(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
