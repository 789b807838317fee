/*
 * Serves replication job runtime statistics over REST by running the stats transport action on the
 * receiving node and returning its result as the HTTP body. prepareRequest() builds the request at
 * once but defers execution to the channel consumer it returns, so nothing runs until OpenSearch
 * hands that consumer a channel.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobStatsGetActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.stats.ReplicationJobStatsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.stats.ReplicationJobStatsRequest;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * Handles GET /_bpc/replicationjobs/stats. It reads no body and no request parameters; every node
 * asks its connected BPC servers for their replication job stats, answered merged into one DTO.
 */
public class RestGetReplicationJobsWithRuntimeStatsFromAllServersAction extends BaseBpcPluginRestHandler {
    private static final Logger LOGGER = Loggers.getLogger(RestGetReplicationJobsWithRuntimeStatsFromAllServersAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_bpc/replicationjobs/stats")
        );
    }

    @Override
    public String getName() {
        // Identifier OpenSearch reports for this handler; it is independent of the route path.
        return "get_replication_jobs_with_runtime_stats_from_all_servers_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException {
        LOGGER.debug("prepareRequest request={}, nodeClient={}, manager={}", request, nodeClient, manager);

        ReplicationJobStatsGetActionDTO replicationJobStatsGetAction = new ReplicationJobStatsGetActionDTO();
        // Nothing from the HTTP request feeds into the stats request: it carries only the local
        // node name from the manager's nodes info and a freshly built DTO.
        ReplicationJobStatsRequest replicationJobStatsRequest = new ReplicationJobStatsRequest(manager.getNodesInfo().getLocalNodeName(), replicationJobStatsGetAction);

        // executeLocally runs the action on this node without a transport round trip, and
        // RestToXContentListener renders either the response or the failure onto the channel.
        return channel -> nodeClient.executeLocally(ReplicationJobStatsAction.INSTANCE, replicationJobStatsRequest, new RestToXContentListener<>(channel));
    }
}
