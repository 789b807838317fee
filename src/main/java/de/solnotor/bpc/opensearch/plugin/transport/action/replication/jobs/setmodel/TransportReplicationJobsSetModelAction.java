/*
 * Transport handler for setting the replication job model. It registers under
 * ReplicationJobsSetModelAction.NAME with matching readers, and passes the sender and jobs of each
 * request to Manager.setCurrentReplicationJobs.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.setmodel;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportReplicationJobsSetModelAction extends BpcTransportNodesAction<ReplicationJobsSetModelRequest, ReplicationJobsSetModelResponse> {

    @Inject
    public TransportReplicationJobsSetModelAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // The name and both readers belong to the set-model action and have to stay in step with
        // ReplicationJobsSetModelAction.
        super(ReplicationJobsSetModelAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobsSetModelRequest::new, ReplicationJobsSetModelResponse::new);
    }

    /**
     * Hook called from the base class; the jobs go straight to setCurrentReplicationJobs and are
     * not queued as in the jobs-set handler.
     */
    @Override
    protected void process(Manager manager, ReplicationJobsSetModelRequest request) {
        manager.setCurrentReplicationJobs(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
