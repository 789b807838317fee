/*
 * Serves GET /_bpc/backupjob/infos without reading a request body. It wraps an empty infos DTO
 * together with the local node name into a transport request and runs that request on the local
 * node. The listener writes the transport action's response back to the REST channel, so the reply
 * takes the shape of that response's XContent rendering.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.backup;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosGetActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.infos.BackupJobInfosAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.infos.BackupJobInfosRequest;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.action.RestToXContentListener;

public class RestGetBackupJobInfosFromBpcMasterServerAction extends BaseBpcPluginRestHandler {

    private static final Logger LOGGER = Loggers.getLogger(RestGetBackupJobInfosFromBpcMasterServerAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_bpc/backupjob/infos")
        );
    }

    @Override
    public String getName() {
        return "get_backup_job_infos_from_bpc_master_server_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException {
        LOGGER.debug("prepareRequest request={}, nodeClient={}, manager={}", request, nodeClient, manager);
        final BackupJobInfosGetActionDTO backupJobInfosGetAction = new BackupJobInfosGetActionDTO();
        // The local node name is read from the Manager's node info while the request is prepared,
        // not later when the channel consumer runs.
        final BackupJobInfosRequest backupJobInfosRequest = new BackupJobInfosRequest(manager.getNodesInfo().getLocalNodeName(), backupJobInfosGetAction);
        // executeLocally dispatches to the handler registered for BackupJobInfosAction.INSTANCE on
        // this node, and RestToXContentListener serializes its response onto the channel.
        return channel -> nodeClient.executeLocally(BackupJobInfosAction.INSTANCE, backupJobInfosRequest, new RestToXContentListener<>(channel));
    }

}
