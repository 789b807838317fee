/*
 * Transport handler for replication job acknowledgements. It is wired by injection, registers
 * under ReplicationJobActionAcknowledgedAction.NAME with matching readers, and forwards each
 * request's sender and DTO to Manager.processReplicationJobActionAcknowledgement.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.acknowledged;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportReplicationJobActionAcknowledgedAction extends BpcTransportNodesAction<ReplicationJobActionAcknowledgedRequest, ReplicationJobActionAcknowledgedResponse> {

    @Inject
    public TransportReplicationJobActionAcknowledgedAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // The two method references let the base class decode incoming requests and outgoing
        // responses of this action's own types.
        super(ReplicationJobActionAcknowledgedAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobActionAcknowledgedRequest::new, ReplicationJobActionAcknowledgedResponse::new);
    }

    /**
     * Called from the base class; it does not inspect the DTO itself.
     */
    @Override
    protected void process(Manager manager, ReplicationJobActionAcknowledgedRequest request) {
        manager.processReplicationJobActionAcknowledgement(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
