/*
 * Handles DELETE /_bpc/filter and removes one changes filter described by the mandatory JSON body.
 * The body is turned into a ChangesFilterRemoveActionDTO in prepareRequest. The Manager is asked
 * to remove the filter only when the returned consumer runs.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filter;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;

public class RestRemoveChangesFilterAction extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestRemoveChangesFilterAction.class, "os-bpc-plugin");


    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.DELETE, "/_bpc/filter")
        );
    }


    @Override
    public String getName() {
        return "remove_changes_filter_action";
    }


    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        // A missing body throws RequestBodyMissingException at this point, so the consumer is
        // never created and the Manager is never called.
        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);
        ChangesFilterRemoveActionDTO changesFilterRemoveActionDTO = new ChangesFilterRemoveActionDTO(msgBodyMap);

        return channel -> {
            // removeChangesFilter returns whether a filter was removed. false maps to a not-found
            // response carrying the message Filter not found, and true maps to OK.
            if (!manager.removeChangesFilter(changesFilterRemoveActionDTO, true)) {
                sendNotFound(channel, "Filter not found");
            } else {
                sendOK(channel);
            }
        };
    }
}
