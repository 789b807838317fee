/*
 * Runs the initialize-model action on each targeted node. The per-node hook passes the sending
 * node name and the BpcPluginModelInitDTO to the Manager's initializePluginModel.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.initializemodel;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportInitializeModelAction extends BpcTransportNodesAction<InitializeModelRequest, InitializeModelResponse> {

    /**
     * OpenSearch's injector constructs this action.
     */
    @Inject
    public TransportInitializeModelAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // Pairs the action name with its request and response readers, so requests from other
        // nodes can be decoded.
        super(InitializeModelAction.NAME, threadPool, clusterService, transportService, actionFilters, InitializeModelRequest::new, InitializeModelResponse::new);
    }

    @Override
    protected void process(Manager manager, InitializeModelRequest request) {
        manager.initializePluginModel(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
