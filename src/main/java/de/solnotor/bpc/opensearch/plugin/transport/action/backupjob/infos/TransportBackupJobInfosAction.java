/*
 * Coordinates the backup job infos query. doExecute checks that the Manager has a master server
 * UUID, and the base class then fans a BpcNodeRequest out to the targeted nodes. Each node's
 * nodeOperation asks its Manager and wraps the result, and newResponse merges the answers. It has
 * its own node response type so that a DTO can travel back. Because newResponse throws when no
 * infos came back, and the base class passes that exception to the listener as a failure, a
 * successful response always holds infos.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.infos;

import de.solnotor.bpc.opensearch.plugin.BpcPlugin;
import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodeRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesResponse;

import java.io.IOException;
import java.util.List;

import org.opensearch.OpenSearchException;
import org.opensearch.action.FailedNodeException;
import org.opensearch.action.support.ActionFilters;
import org.opensearch.action.support.nodes.TransportNodesAction;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.inject.Inject;
import org.opensearch.core.action.ActionListener;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.tasks.Task;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.transport.TransportService;

/**
 * The node the BPC master server is connected to asks it and waits up to 30 seconds for the
 * answer (GENERIC pool); the other nodes answer empty. Fails at once when no master server is
 * set, and when the answer did not come.
 */
public class TransportBackupJobInfosAction extends TransportNodesAction<BackupJobInfosRequest, BackupJobInfosResponse, BpcNodeRequest<BackupJobInfosRequest>, BackupJobInfosNodeResponse> {

    @Inject
    public TransportBackupJobInfosAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        super(BackupJobInfosAction.NAME, threadPool, clusterService, transportService, actionFilters, BackupJobInfosRequest::new,
                in -> new BpcNodeRequest<>(in, BackupJobInfosRequest::new), ThreadPool.Names.GENERIC, BackupJobInfosNodeResponse.class);
    }

    @Override
    protected void doExecute(Task task, BackupJobInfosRequest request, ActionListener<BackupJobInfosResponse> listener) {
        // The check runs on the coordinating node before any node request is sent. With no UUID
        // set, the listener fails with the Manager's shared message and no node is contacted.
        if (BpcPlugin.getInstance().getManager().getMasterServerUUID() == null) {
            listener.onFailure(new OpenSearchException(Manager.NO_MASTER_SERVER_SET_MESSAGE));
            return;
        }
        super.doExecute(task, request, listener);
    }

    @Override
    protected BackupJobInfosResponse newResponse(BackupJobInfosRequest request, List<BackupJobInfosNodeResponse> responses, List<FailedNodeException> failures) {
        BackupJobInfosResponse response = new BackupJobInfosResponse(clusterService.getClusterName(), responses, failures);
        // A null here means no node returned infos. When some nodes failed, the aggregated failure
        // is thrown instead, because the connected node may be among the failed ones.
        if (response.getBackupJobInfos() == null) {
            if (response.hasFailures()) {
                throw BpcNodesResponse.createAggregatedException(response);
            }
            // The UUID is read from the Manager again here rather than carried over from
            // doExecute.
            throw new OpenSearchException("The BPC master server '" + BpcPlugin.getInstance().getManager().getMasterServerUUID()
                    + "' is not connected to any node, so it could not answer the backup job infos request.");
        }
        return response;
    }

    @Override
    protected BpcNodeRequest<BackupJobInfosRequest> newNodeRequest(BackupJobInfosRequest request) {
        return new BpcNodeRequest<>(request);
    }

    @Override
    protected BackupJobInfosNodeResponse newNodeResponse(StreamInput in) throws IOException {
        return new BackupJobInfosNodeResponse(in);
    }

    @Override
    protected BackupJobInfosNodeResponse nodeOperation(BpcNodeRequest<BackupJobInfosRequest> nodeRequest) {
        BackupJobInfosRequest request = nodeRequest.getRequest();
        // Every targeted node answers, including nodes without the master server connected. In
        // that case the Manager's null result becomes an absent DTO on the wire.
        return new BackupJobInfosNodeResponse(clusterService.localNode(),
                BpcPlugin.getInstance().getManager().getBackupJobInfosFromMasterServer(request.getSendFromOpenSearchNode(), request.getDTO()));
    }
}
