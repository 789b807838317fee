/*
 * Handles HTTP DELETE requests on /_bpc/backupjob by turning the mandatory JSON body into a
 * delete-action DTO and handing it to the Manager, which reports back asynchronously. The body is
 * read and converted while the request is prepared. The returned consumer starts the Manager call
 * only once the channel is available, and the listener then answers the channel with either an OK
 * or an error.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.backup;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobDeleteActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.delete.BackupJobDeleteResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.rest.RestRequest;

public class RestDeleteBackupJobOnMasterServerAction extends BaseBpcPluginRestHandler {

    private static final Logger LOGGER = Loggers.getLogger(RestDeleteBackupJobOnMasterServerAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.DELETE, "/_bpc/backupjob")
        );
    }

    @Override
    public String getName() {
        return "delete_backup_job_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOGGER.debug("prepareRequest request={}, nodeClient={}, manager={}", request, nodeClient, manager);
        // Parsing happens before the consumer is returned, so a request without a body raises
        // RequestBodyMissingException here and the Manager is never called.
        final Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);
        final BackupJobDeleteActionDTO backupJobDeleteAction = new BackupJobDeleteActionDTO(msgBodyMap);
        return channel -> manager.onBackupJobDeleteAction(backupJobDeleteAction, new ActionListener<BackupJobDeleteResponse>() {
            @Override
            public void onResponse(BackupJobDeleteResponse backupJobDeleteResponse) {
                // The delete response object is dropped, so the client learns only that the call
                // succeeded, not any of its content.
                sendOK(channel);
            }

            @Override
            public void onFailure(Exception ex) {
                sendError(channel, ex);
            }
        });
    }

}
