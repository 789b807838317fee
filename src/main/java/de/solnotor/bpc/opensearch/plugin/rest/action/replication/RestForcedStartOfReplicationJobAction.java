/*
 * Handles POST /_bpc/replicationjobs/job/forced_start and asks the Manager to force the start of
 * the replication job described by the mandatory JSON body. The body becomes a
 * ReplicationJobForcedStartActionDTO in prepareRequest. Inside the channel consumer the Manager
 * call receives an ActionListener, and the reply is written from that listener, OK on success or
 * an error on failure, rather than when the consumer returns.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.forcedstart.ReplicationJobForcedStartResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.rest.RestRequest;

public class RestForcedStartOfReplicationJobAction extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestForcedStartOfReplicationJobAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/job/forced_start")
        );
    }


    @Override
    public String getName() {
        return "forced_start_of_replication_job_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        // Parsed eagerly, so a request without a body fails with RequestBodyMissingException and
        // the Manager is never called.
        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);
        ReplicationJobForcedStartActionDTO forcedStartAction = new ReplicationJobForcedStartActionDTO(msgBodyMap);

        return channel -> {
            manager.onForcedStartOfReplicationJobAction(forcedStartAction, new ActionListener<ReplicationJobForcedStartResponse>() {
                @Override
                public void onResponse(ReplicationJobForcedStartResponse response) {
                    // Only completion matters here: the ReplicationJobForcedStartResponse is
                    // discarded and the client gets a plain OK.
                    sendOK(channel);
                }

                @Override
                public void onFailure(Exception ex) {
                    // Passing the exception to sendError keeps the channel from being left without
                    // an answer when the forced start fails.
                    sendError(channel, ex);
                }
            });
        };
    }
}
