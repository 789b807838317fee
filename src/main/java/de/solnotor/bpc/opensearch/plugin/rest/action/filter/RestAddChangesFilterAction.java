/*
 * Handles PUT /_bpc/filter by turning the mandatory JSON body into a ChangesFilterAddActionDTO,
 * passing it to the Manager and answering OK. The body is parsed in prepareRequest, before the
 * consumer is returned, so a missing body raises RequestBodyMissingException and no consumer is
 * built. The Manager is called only when the channel consumer runs.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filter;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;

public class RestAddChangesFilterAction extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestAddChangesFilterAction.class, "os-bpc-plugin");


    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.PUT, "/_bpc/filter")
        );
    }


    @Override
    public String getName() {
        return "add_changes_filter_action";
    }


    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);
        ChangesFilterAddActionDTO changesFilterAddActionDTO = new ChangesFilterAddActionDTO(msgBodyMap);

        return channel -> {
            // sendOK follows only if addChangesFilter returns without throwing; no result from the
            // call is inspected before the OK is sent.
            manager.addChangesFilter(changesFilterAddActionDTO, true);
            sendOK(channel);
        };
    }
}
