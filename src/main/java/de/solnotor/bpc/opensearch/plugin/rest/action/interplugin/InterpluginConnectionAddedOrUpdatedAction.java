/*
 * Handles POST /_bpc/interplugin/connection/added_or_updated. The base handler builds a
 * BpcConnection from the JSON body and reads the sender from fromNode. This class hands both to
 * the manager's added-or-updated processing, and the base class then replies OK.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;
import de.solnotor.bpc.opensearch.plugin.Manager;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;

public class InterpluginConnectionAddedOrUpdatedAction extends BaseInterpluginRestHandler<BpcConnection> {

    private static final Logger LOG = Loggers.getLogger(InterpluginConnectionAddedOrUpdatedAction.class, "os-bpc-plugin");

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/connection/added_or_updated")
        );
    }

    @Override
    public String getName() {
        return "interplugin_connection_added_or_updated_action";
    }

    @Override
    public void processReceivedDTO(String sendFromOpenSearchNode, BpcConnection addedOrUpdatedConnection, Manager manager) {
        LOG.debug("processReceivedDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", addedOrUpdatedConnection=" + addedOrUpdatedConnection + ", manager=...");

        manager.processAddedOrUpdatedConnection(sendFromOpenSearchNode, addedOrUpdatedConnection);
    }

}
