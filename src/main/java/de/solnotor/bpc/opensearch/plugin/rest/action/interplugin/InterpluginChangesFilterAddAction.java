/*
 * Handles POST /_bpc/interplugin/changesfilter/add. The base handler builds a
 * ChangesFilterAddActionDTO from the JSON body and reads the sending node from fromNode. This
 * class only forwards both to the manager, and the base class sends OK afterwards.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;

/**
 * Handles the AddFilterAction DTO
 */
public class InterpluginChangesFilterAddAction extends BaseInterpluginRestHandler<ChangesFilterAddActionDTO> {

    private static final Logger LOG = Loggers.getLogger(InterpluginChangesFilterAddAction.class, "os-bpc-plugin");

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/changesfilter/add")
        );
    }

    @Override
    public String getName() {
        return "interplugin_changes_filter_add_action";
    }

    @Override
    public void processReceivedDTO(String sendFromOpenSearchNode, ChangesFilterAddActionDTO addFilterAction, Manager manager) {
        LOG.debug("processReceivedDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", addFilterAction=" + addFilterAction + ", manager=...");

        manager.processAddChangesFilterActionDTO(sendFromOpenSearchNode, addFilterAction);
    }

}
