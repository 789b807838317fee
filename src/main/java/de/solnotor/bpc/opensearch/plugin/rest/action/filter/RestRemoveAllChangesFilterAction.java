/*
 * Handles DELETE /_bpc/filter/all. The mandatory JSON body becomes a
 * ChangesFilterRemoveAllActionDTO, and when the channel consumer runs it is passed to
 * Manager.removeAllChangesFilters before OK is sent. Parsing happens in prepareRequest, so a
 * missing body fails with RequestBodyMissingException before any consumer exists.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filter;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;

public class RestRemoveAllChangesFilterAction extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestRemoveAllChangesFilterAction.class, "os-bpc-plugin");


    @Override
    public List<Route> routes() {
        // This route is separate from DELETE /_bpc/filter, which removes a single filter.
        return List.of(
                new Route(RestRequest.Method.DELETE, "/_bpc/filter/all")
        );
    }


    @Override
    public String getName() {
        return "remove_all_changes_filter_action";
    }


    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);
        ChangesFilterRemoveAllActionDTO changesFilterRemoveAllActionDTO = new ChangesFilterRemoveAllActionDTO(msgBodyMap);

        return channel -> {
            // Unlike the single-filter removal, no outcome is checked here: OK is sent whenever
            // this call returns without throwing.
            manager.removeAllChangesFilters(changesFilterRemoveAllActionDTO, true);
            sendOK(channel);
        };
    }
}
