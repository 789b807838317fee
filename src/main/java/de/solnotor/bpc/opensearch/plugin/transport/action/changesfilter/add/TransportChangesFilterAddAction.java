/*
 * Runs the add-changes-filter action on each targeted node. The per-node hook passes the sending
 * node name and the ChangesFilterAddActionDTO to the Manager's processAddChangesFilterActionDTO.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.add;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportChangesFilterAddAction extends BpcTransportNodesAction<ChangesFilterAddRequest, ChangesFilterAddResponse> {

    /**
     * OpenSearch's injector constructs this action.
     */
    @Inject
    public TransportChangesFilterAddAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // Wires the action name to the request and response readers, so the base class can decode
        // both from the transport layer.
        super(ChangesFilterAddAction.NAME, threadPool, clusterService, transportService, actionFilters, ChangesFilterAddRequest::new, ChangesFilterAddResponse::new);
    }

    @Override
    protected void process(Manager manager, ChangesFilterAddRequest request) {
        manager.processAddChangesFilterActionDTO(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
