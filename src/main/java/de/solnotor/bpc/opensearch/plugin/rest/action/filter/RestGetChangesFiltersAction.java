/*
 * Handles GET /_bpc/filter and lists the changes filters held by the Manager, optionally narrowed
 * by a serverUUID query parameter. The parameter is read in prepareRequest, but the filter list is
 * fetched inside the channel consumer, so it reflects the state when the consumer runs. Each
 * ChangesFilter becomes a FilterDTO carrying its index and its modified-sources-only flag, and the
 * FiltersDTO that collects them is sent as the response.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.filter;

import de.solnotor.bpc.opensearch.plugin.ChangesFilter;
import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.FilterDTO;
import de.solnotor.bpc.opensearch.plugin.dto.FiltersDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;

public class RestGetChangesFiltersAction extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestGetChangesFiltersAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_bpc/filter")
        );
    }


    @Override
    public String getName() {
        return "get_changes_filters_action";
    }


    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        // An absent parameter yields null, which is passed unchanged to getAll.
        String serverUUID = request.param("serverUUID", null);
        LOG.debug("serverUUID=" + serverUUID);

        return channel -> {
            List<ChangesFilter> currentFilters = manager.getChangesFilters().getAll(serverUUID);
            FiltersDTO filters = convertToFiltersDTO(currentFilters);
            sendDTO(channel, filters);
        };
    }


    /**
     * A null list produces an empty FiltersDTO instead of failing. Otherwise each element's
     * FilterDTO is passed to setFilter in list order.
     */
    private FiltersDTO convertToFiltersDTO(List<ChangesFilter> changesFilters) {
        FiltersDTO filters = new FiltersDTO();

        if (changesFilters != null) {
            for (ChangesFilter changesFilter : changesFilters) {
                FilterDTO filter = new FilterDTO(changesFilter.getIndex(), changesFilter.isSendIndexEventsOnlyForModifiedSources());
                filters.setFilter(filter);
            }
        }

        return filters;
    }
}
