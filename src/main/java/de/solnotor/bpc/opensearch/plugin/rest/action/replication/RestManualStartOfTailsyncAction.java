/*
 * Starts a tailsync manually on POST: the JSON body becomes a TailsyncManualStartActionDTO that is
 * handed to the Manager, and the Manager's listener decides between a bare success reply and an
 * error reply. Body parsing happens while prepareRequest runs, but the Manager call waits until
 * OpenSearch invokes the returned channel consumer.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.TailsyncManualStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.tailsyncstart.TailsyncManualStartResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.rest.RestRequest;

public class RestManualStartOfTailsyncAction extends BaseBpcPluginRestHandler {
    private static final Logger LOGGER = Loggers.getLogger(RestManualStartOfTailsyncAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs/tailsync/manual_start")
        );
    }

    @Override
    public String getName() {
        return "manual_start_of_tailsync_job_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOGGER.debug("prepareRequest request={}, nodeClient={}, manager={}", request, nodeClient, manager);

        // Read eagerly so any failure to obtain the body, including the declared
        // RequestBodyMissingException, is thrown from prepareRequest before a channel is involved.
        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);

        TailsyncManualStartActionDTO manualStartAction = new TailsyncManualStartActionDTO(msgBodyMap);

        return channel -> manager
                .onManualStartOfTailsyncAction(manualStartAction, new ActionListener<>() {
                    @Override
                    public void onResponse(TailsyncManualStartResponse response) {
                        sendOK(channel);
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        // Exceptions the Manager reports are converted into the HTTP error reply
                        // by the base handler, so failures reach the client instead of being
                        // dropped.
                        sendError(channel, ex);
                    }
                });
    }
}
