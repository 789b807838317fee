/*
 * Handles POST /_bpc/interplugin/changesfilter/remove. The base handler turns the JSON body into a
 * ChangesFilterRemoveActionDTO and reads the sender from the mandatory fromNode parameter. Here
 * the DTO and sender are passed on to the manager, after which the base class replies OK.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;

/**
 * Handles the RemoveFilterAction DTO
 */
public class InterpluginChangesFilterRemoveAction extends BaseInterpluginRestHandler<ChangesFilterRemoveActionDTO> {

    private static final Logger LOG = Loggers.getLogger(InterpluginChangesFilterRemoveAction.class, "os-bpc-plugin");

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/changesfilter/remove")
        );
    }

    @Override
    public String getName() {
        return "interplugin_changes_filter_remove_action";
    }

    @Override
    public void processReceivedDTO(String sendFromOpenSearchNode, ChangesFilterRemoveActionDTO removeFilterAction, Manager manager) {
        LOG.debug("processReceivedDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", removeFilterAction=" + removeFilterAction + ", manager=...");

        manager.processRemoveChangesFilterActionDTO(sendFromOpenSearchNode, removeFilterAction);
    }


}
