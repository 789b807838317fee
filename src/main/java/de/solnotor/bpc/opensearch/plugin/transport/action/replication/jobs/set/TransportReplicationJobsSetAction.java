/*
 * Transport handler for setting replication jobs. It registers under ReplicationJobsSetAction.NAME
 * with its readers, and passes the sender and jobs of each request to
 * Manager.queueAsLatestReplicationJobs.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.set;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportReplicationJobsSetAction extends BpcTransportNodesAction<ReplicationJobsSetRequest, ReplicationJobsSetResponse> {

    @Inject
    public TransportReplicationJobsSetAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // The readers here must match the jobs-set action's types, or messages would be decoded
        // wrongly.
        super(ReplicationJobsSetAction.NAME, threadPool, clusterService, transportService, actionFilters, ReplicationJobsSetRequest::new, ReplicationJobsSetResponse::new);
    }

    /**
     * Hook called from the base class; unlike the set-model handler, it hands the jobs to a
     * queueing method on the Manager.
     */
    @Override
    protected void process(Manager manager, ReplicationJobsSetRequest request) {
        manager.queueAsLatestReplicationJobs(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
