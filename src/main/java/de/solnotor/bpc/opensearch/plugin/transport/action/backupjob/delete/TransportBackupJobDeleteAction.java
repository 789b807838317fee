/*
 * Handles the backup job delete action on every targeted node by passing the sender value and the
 * DTO to the Manager's deleteBackupJobOnMasterServer. Unlike the start and infos actions, it makes
 * no check for a set master server first, and failed nodes are reported inside the response.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.delete;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportBackupJobDeleteAction extends BpcTransportNodesAction<BackupJobDeleteRequest, BackupJobDeleteResponse> {

    @Inject
    public TransportBackupJobDeleteAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        // The request and response constructors act as the request reader and the ResponseFactory.
        super(BackupJobDeleteAction.NAME, threadPool, clusterService, transportService, actionFilters, BackupJobDeleteRequest::new, BackupJobDeleteResponse::new);
    }

    @Override
    protected void process(Manager manager, BackupJobDeleteRequest request) {
        manager.deleteBackupJobOnMasterServer(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
