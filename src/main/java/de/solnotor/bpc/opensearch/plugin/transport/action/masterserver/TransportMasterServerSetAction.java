/*
 * Transport handler for the master-server setting action. It registers under
 * MasterServerSetAction.NAME with the request and response reader constructors, and its process
 * hook hands the request's sender and DTO to the Manager.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.masterserver;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportMasterServerSetAction extends BpcTransportNodesAction<MasterServerSetRequest, MasterServerSetResponse> {

    @Inject
    public TransportMasterServerSetAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        super(MasterServerSetAction.NAME, threadPool, clusterService, transportService, actionFilters, MasterServerSetRequest::new, MasterServerSetResponse::new);
    }

    /**
     * Hook called from the BpcTransportNodesAction base with a Manager; all work goes to
     * processMasterServerInfoSetting, and this class keeps no state of its own.
     */
    @Override
    protected void process(Manager manager, MasterServerSetRequest request) {
        manager.processMasterServerInfoSetting(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
