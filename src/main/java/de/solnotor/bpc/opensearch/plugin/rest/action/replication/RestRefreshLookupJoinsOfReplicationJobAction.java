/*
 * Handles POST /_bpc/replicationjobs/job/refresh_lookupjoins by converting the JSON body into a
 * ReplicationJobRefreshLookupJoinsActionDTO and passing it to the Manager's per-job refresh
 * method. It follows the same flow as the handler on the collection-level refresh_lookupjoins path
 * and differs only in path, DTO, Manager method and response type: eager body parsing, a deferred
 * Manager call, then an OK or error reply.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refresh.ReplicationJobRefreshLookupJoinsResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.rest.RestRequest;

public class RestRefreshLookupJoinsOfReplicationJobAction extends BaseBpcPluginRestHandler {
    private static final Logger LOGGER = Loggers.getLogger(RestRefreshLookupJoinsOfReplicationJobAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/job/refresh_lookupjoins")
        );
    }

    @Override
    public String getName() {
        return "refresh_lookupjoins_of_replication_job_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOGGER.debug("prepareRequest request={}, nodeClient={}, manager={}", request, nodeClient, manager);

        // Parsed before the consumer is built, so a body failure ends the request inside
        // prepareRequest and never reaches the Manager.
        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);

        // Which job to refresh comes from the body through this DTO; the handler itself reads no
        // path or query parameters.
        ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsAction = new ReplicationJobRefreshLookupJoinsActionDTO(msgBodyMap);

        return channel -> manager
                .onRefreshLookupJoinsOfReplicationJobAction(refreshLookupJoinsAction, new ActionListener<>() {
                    @Override
                    public void onResponse(ReplicationJobRefreshLookupJoinsResponse response) {
                        sendOK(channel);
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        // Failures from the Manager are written to the channel by sendError.
                        sendError(channel, ex);
                    }
                });
    }
}
