/*
 * Handles POST /_bpc/replicationjobs/refresh_lookupjoins by turning the JSON body into a
 * ReplicationJobsRefreshLookupJoinsActionDTO during prepareRequest. The returned channel consumer
 * passes that DTO to the Manager, whose listener decides between a plain OK reply and an error
 * reply. The handler reads no path or query parameters, only the body.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refreshalll.ReplicationJobsRefreshAllLookupJoinsResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.rest.RestRequest;

public class RestRefreshLookupJoinsOfAllReplicationJobsAction extends BaseBpcPluginRestHandler {
    private static final Logger LOGGER = Loggers.getLogger(RestRefreshLookupJoinsOfAllReplicationJobsAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/refresh_lookupjoins")
        );
    }

    @Override
    public String getName() {
        return "refresh_lookupjoins_of_all_replication_jobs_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOGGER.debug("prepareRequest request={}, nodeClient={}, manager={}", request, nodeClient, manager);

        // Read eagerly, so exceptions from obtaining or parsing the body are raised inside
        // prepareRequest rather than in the deferred consumer.
        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);

        ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction = new ReplicationJobsRefreshLookupJoinsActionDTO(msgBodyMap);

        // The Manager is called only once OpenSearch runs this consumer with a channel; the
        // channel is captured so the listener can reply whenever the Manager completes.
        return channel -> manager
                .onRefreshLookupJoinsOfAllReplicationJobsAction(refreshLookupJoinsAction, new ActionListener<>() {
                    @Override
                    public void onResponse(ReplicationJobsRefreshAllLookupJoinsResponse response) {
                        sendOK(channel);
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        // Exceptions reported by the Manager become the HTTP error reply through
                        // the base handler's sendError.
                        sendError(channel, ex);
                    }
                });
    }
}
