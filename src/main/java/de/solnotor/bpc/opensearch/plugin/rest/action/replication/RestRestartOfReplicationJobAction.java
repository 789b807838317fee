/*
 * Handles POST /_bpc/replicationjobs/job/restart: the JSON body becomes a
 * ReplicationJobRestartActionDTO and is handed to the Manager's restart method, and the listener
 * the Manager completes picks the reply. prepareRequest does the synchronous parsing, and the
 * returned consumer makes the Manager call once OpenSearch supplies the channel.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.restart.ReplicationJobRestartResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.rest.RestRequest;

public class RestRestartOfReplicationJobAction extends BaseBpcPluginRestHandler {
    private static final Logger LOGGER = Loggers.getLogger(RestRestartOfReplicationJobAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/job/restart")
        );
    }

    @Override
    public String getName() {
        return "restart_of_replication_job_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOGGER.debug("prepareRequest request={}, nodeClient={}, manager={}", request, nodeClient, manager);

        // Obtained up front, so a missing or unreadable body makes prepareRequest throw before any
        // restart is requested.
        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);

        ReplicationJobRestartActionDTO restartAction = new ReplicationJobRestartActionDTO(msgBodyMap);

        // Placing the call inside the consumer means the restart is requested only when the
        // consumer is invoked with a channel to answer on.
        return channel -> manager
                .onRestartOfReplicationJobAction(restartAction, new ActionListener<>() {
                    @Override
                    public void onResponse(ReplicationJobRestartResponse response) {
                        sendOK(channel);
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        // Any exception the Manager passes back is answered as an error reply by
                        // sendError.
                        sendError(channel, ex);
                    }
                });
    }
}
