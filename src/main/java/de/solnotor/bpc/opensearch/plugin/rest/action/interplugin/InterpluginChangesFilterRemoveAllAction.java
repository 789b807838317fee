/*
 * Handles POST /_bpc/interplugin/changesfilter/removeall. The base handler builds a
 * ChangesFilterRemoveAllActionDTO from the JSON body and takes the sender from the fromNode query
 * parameter. This handler only passes both to the manager's remove-all processing, and the base
 * class then answers OK.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;

/**
 * Handles the RemoveAllFiltersAction DTO
 */
public class InterpluginChangesFilterRemoveAllAction extends BaseInterpluginRestHandler<ChangesFilterRemoveAllActionDTO> {

    private static final Logger LOG = Loggers.getLogger(InterpluginChangesFilterRemoveAllAction.class, "os-bpc-plugin");


    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/changesfilter/removeall")
        );
    }

    @Override
    public String getName() {
        return "interplugin_changes_filter_remove_all_action";
    }

    @Override
    public void processReceivedDTO(String sendFromOpenSearchNode, ChangesFilterRemoveAllActionDTO removeAllFiltersAction, Manager manager) {
        LOG.debug("processReceivedDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", removeAllFiltersAction=" + removeAllFiltersAction + ", manager=...");

        manager.processRemoveAllChangesFilterActionDTO(sendFromOpenSearchNode, removeAllFiltersAction);
    }

}
