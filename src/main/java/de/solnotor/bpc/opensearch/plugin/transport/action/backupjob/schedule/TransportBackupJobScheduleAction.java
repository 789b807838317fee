/*
 * Handles the backup job schedule action through BpcTransportNodesAction. Every targeted node
 * passes the sender value and the DTO to its Manager. No master server check happens first, and
 * node failures are returned inside the response rather than thrown.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.schedule;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcTransportNodesAction;

import org.opensearch.action.support.ActionFilters;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

public class TransportBackupJobScheduleAction extends BpcTransportNodesAction<BackupJobScheduleRequest, BackupJobScheduleResponse> {

    @Inject
    public TransportBackupJobScheduleAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        super(BackupJobScheduleAction.NAME, threadPool, clusterService, transportService, actionFilters, BackupJobScheduleRequest::new, BackupJobScheduleResponse::new);
    }

    @Override
    protected void process(Manager manager, BackupJobScheduleRequest request) {
        // Runs on each targeted node in the GENERIC pool. An exception thrown here shows up as a
        // failure for this node.
        manager.scheduleBackupJobOnMasterServer(request.getSendFromOpenSearchNode(), request.getDTO());
    }
}
