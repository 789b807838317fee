/*
 * Runs the remove-changes-filter action on each targeted node. The per-node hook hands the sending
 * node name and the ChangesFilterRemoveActionDTO to the Manager's
 * processRemoveChangesFilterActionDTO.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.remove;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportChangesFilterRemoveAction extends BpcTransportNodesAction<ChangesFilterRemoveRequest, ChangesFilterRemoveResponse> {

    /**
     * OpenSearch's injector builds this action.
     */
    @Inject
    public TransportChangesFilterRemoveAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // Binds the action name to the request and response readers used to decode messages from
        // other nodes.
        super(ChangesFilterRemoveAction.NAME, threadPool, clusterService, transportService, actionFilters, ChangesFilterRemoveRequest::new, ChangesFilterRemoveResponse::new);
    }

    @Override
    protected void process(Manager manager, ChangesFilterRemoveRequest request) {
        manager.processRemoveChangesFilterActionDTO(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
