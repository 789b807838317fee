/*
 * Handles POST /_bpc/replicationjobs/clear_lookupjoin_caches by parsing the mandatory JSON body
 * into a ReplicationJobsClearLookupJoinCachesActionDTO and handing it to the Manager together with
 * an ActionListener. Unlike the filter handlers, the reply is written from that listener: the
 * consumer finishes once the Manager call is made, and the listener later sends OK on success or
 * an error on failure to the same channel.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.clearcaches.ReplicationJobsClearLookupJoinCachesResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.rest.RestRequest;

public class RestClearLookupJoinCachesOfReplicationJobsAction extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestClearLookupJoinCachesOfReplicationJobsAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/clear_lookupjoin_caches")
        );
    }


    @Override
    public String getName() {
        return "clear_lookup_join_caches_of_replication_jobs_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        // Reading the body here, outside the consumer, means a missing body raises
        // RequestBodyMissingException while the request is prepared, before any cache work starts.
        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);
        ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesOfReplicationJobsAction = new ReplicationJobsClearLookupJoinCachesActionDTO(msgBodyMap);

        return channel -> {
            manager.onClearLookupJoinCachesOfReplicationJobsAction(clearLookupJoinCachesOfReplicationJobsAction, new ActionListener<ReplicationJobsClearLookupJoinCachesResponse>() {
                @Override
                public void onResponse(ReplicationJobsClearLookupJoinCachesResponse response) {
                    // The response object is not read, so any successful completion gives the
                    // client a plain OK.
                    sendOK(channel);
                }

                @Override
                public void onFailure(Exception ex) {
                    // The exception is passed to sendError, so the failure reaches the client
                    // instead of leaving the channel without a reply.
                    sendError(channel, ex);
                }
            });
        };
    }
}
