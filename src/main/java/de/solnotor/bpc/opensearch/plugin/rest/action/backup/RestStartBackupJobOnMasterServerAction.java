/*
 * Accepts POST /_bpc/backupjob/start and converts the mandatory JSON body into a start-action DTO.
 * It wraps that DTO, together with the local node name, into a transport request executed on this
 * node. Unlike the schedule and delete handlers, it does not pass the action through the Manager,
 * and the transport action's response is rendered as XContent and returned to the client.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.backup;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.start.BackupJobStartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.start.BackupJobStartRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.action.RestToXContentListener;

public class RestStartBackupJobOnMasterServerAction extends BaseBpcPluginRestHandler {

    private static final Logger LOGGER = Loggers.getLogger(RestStartBackupJobOnMasterServerAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/backupjob/start")
        );
    }

    @Override
    public String getName() {
        return "start_backup_job_on_bpc_master_server_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOGGER.debug("prepareRequest request={}, nodeClient={}, manager={}", request, nodeClient, manager);
        // Reading the body here means a request without one fails with RequestBodyMissingException
        // before any transport request is built.
        final Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);
        final BackupJobStartActionDTO backupJobStartAction = new BackupJobStartActionDTO(msgBodyMap);
        final BackupJobStartRequest backupJobStartRequest = new BackupJobStartRequest(manager.getNodesInfo().getLocalNodeName(), backupJobStartAction);
        // RestToXContentListener writes the transport response onto the channel as XContent, so
        // the client receives its content rather than the bare OK sent by the delete and schedule
        // handlers.
        return channel -> nodeClient.executeLocally(BackupJobStartAction.INSTANCE, backupJobStartRequest, new RestToXContentListener<>(channel));
    }

}
