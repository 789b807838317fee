/*
 * Coordinates a backup job start. doExecute refuses to run when the Manager has no master server
 * UUID. Otherwise the base class sends a BpcNodeRequest to the targeted nodes, each node asks its
 * Manager to start the job and reports whether it reached the master server, and newResponse adds
 * the job id and UUID. A start that reached the master server through any node succeeds even when
 * other nodes failed. An exception thrown from newResponse reaches the listener as a failure.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.start;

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
 * Every node sends the start to the BPC master server if that server is connected to it. Fails
 * at once when no master server is set.
 */
public class TransportBackupJobStartAction extends TransportNodesAction<BackupJobStartRequest, BackupJobStartResponse, BpcNodeRequest<BackupJobStartRequest>, BackupJobStartNodeResponse> {

    @Inject
    public TransportBackupJobStartAction(ThreadPool threadPool, ClusterService clusterService, TransportService transportService, ActionFilters actionFilters) {
        super(BackupJobStartAction.NAME, threadPool, clusterService, transportService, actionFilters, BackupJobStartRequest::new,
                in -> new BpcNodeRequest<>(in, BackupJobStartRequest::new), ThreadPool.Names.GENERIC, BackupJobStartNodeResponse.class);
    }

    @Override
    protected void doExecute(Task task, BackupJobStartRequest request, ActionListener<BackupJobStartResponse> listener) {
        // The check runs on the coordinating node before any node request is sent. With no UUID
        // set, the listener fails with the Manager's shared message.
        if (BpcPlugin.getInstance().getManager().getMasterServerUUID() == null) {
            listener.onFailure(new OpenSearchException(Manager.NO_MASTER_SERVER_SET_MESSAGE));
            return;
        }
        super.doExecute(task, request, listener);
    }

    @Override
    protected BackupJobStartResponse newResponse(BackupJobStartRequest request, List<BackupJobStartNodeResponse> responses, List<FailedNodeException> failures) {
        // The job id comes from the request DTO, and the UUID is read from the Manager again at
        // this point.
        BackupJobStartResponse response = new BackupJobStartResponse(clusterService.getClusterName(), responses, failures,
                request.getDTO().getBackupJobId(), BpcPlugin.getInstance().getManager().getMasterServerUUID());
        // Failed nodes only matter when no other node reached the master server.
        if (response.getConnectedNode() == null && response.hasFailures()) {
            // Example: node-1 failed and node-2 answered false. There is no connected node and
            // there is a failure, so the aggregated exception is thrown. Had node-2 answered true,
            // node-1's failure would stay inside the response.
            throw BpcNodesResponse.createAggregatedException(response);
        }
        // With no connected node and no failures, a normal response comes back and renders
        // sentToMasterServer as false; the infos action throws in that case.
        return response;
    }

    @Override
    protected BpcNodeRequest<BackupJobStartRequest> newNodeRequest(BackupJobStartRequest request) {
        return new BpcNodeRequest<>(request);
    }

    @Override
    protected BackupJobStartNodeResponse newNodeResponse(StreamInput in) throws IOException {
        return new BackupJobStartNodeResponse(in);
    }

    @Override
    protected BackupJobStartNodeResponse nodeOperation(BpcNodeRequest<BackupJobStartRequest> nodeRequest) {
        BackupJobStartRequest request = nodeRequest.getRequest();
        // Runs on every targeted node. The Manager's boolean says whether the master server is
        // connected to this node and the start was sent.
        return new BackupJobStartNodeResponse(clusterService.localNode(),
                BpcPlugin.getInstance().getManager().startBackupJobOnMasterServer(request.getSendFromOpenSearchNode(), request.getDTO()));
    }
}
