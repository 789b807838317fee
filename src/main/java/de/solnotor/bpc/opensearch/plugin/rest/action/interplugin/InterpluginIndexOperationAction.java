/*
 * Handles POST /_bpc/interplugin/index_operation. The base handler builds an IndexOperationDTO
 * from the JSON body and reads the sender from the mandatory fromNode parameter. This class hands
 * both to the manager's sendIndexOperationToConnectedServers, and the base class then replies OK.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;

/**
 * Handles the IndexOperation DTO
 */
public class InterpluginIndexOperationAction extends BaseInterpluginRestHandler<IndexOperationDTO>{
    private static final Logger LOG = Loggers.getLogger(InterpluginIndexOperationAction.class, "os-bpc-plugin");

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/index_operation")
        );
    }

    @Override
    public String getName() {
        return "interplugin_index_operation_action";
    }

    @Override
    public void processReceivedDTO(String sendFromOpenSearchNode, IndexOperationDTO indexOperation, Manager manager) {
        LOG.debug("processReceivedDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", indexOperation=" + indexOperation + ", manager=...");

        manager.sendIndexOperationToConnectedServers(sendFromOpenSearchNode, indexOperation);
    }

}
