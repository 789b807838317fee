/*
 * Runs the remove-all-changes-filters action on each targeted node. The per-node hook passes the
 * sending node name and the ChangesFilterRemoveAllActionDTO to the Manager's
 * processRemoveAllChangesFilterActionDTO.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.removeall;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportChangesFilterRemoveAllAction extends BpcTransportNodesAction<ChangesFilterRemoveAllRequest, ChangesFilterRemoveAllResponse> {

    /**
     * OpenSearch's injector supplies the dependencies.
     */
    @Inject
    public TransportChangesFilterRemoveAllAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // Pairs the action name with its request and response readers, so the base class can
        // decode them.
        super(ChangesFilterRemoveAllAction.NAME, threadPool, clusterService, transportService, actionFilters, ChangesFilterRemoveAllRequest::new, ChangesFilterRemoveAllResponse::new);
    }

    @Override
    protected void process(Manager manager, ChangesFilterRemoveAllRequest request) {
        manager.processRemoveAllChangesFilterActionDTO(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
