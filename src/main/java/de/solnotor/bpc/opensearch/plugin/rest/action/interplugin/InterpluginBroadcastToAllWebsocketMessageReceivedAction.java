/*
 * Accepts a "broadcast_to_all" websocket message forwarded by another node over POST. fromNode,
 * websocketId and serverUUID are all mandatory query parameters, and the body is read as a raw
 * string, all before the response consumer is built. When it runs, the consumer checks the body
 * with BroadcastToAllWebsocketMessage.canBeCreatedFromMessage. A valid message is handed with its
 * sender node to the manager and answered with OK; anything else is logged and answered with bad
 * request.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestParamMissingException;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;

public class InterpluginBroadcastToAllWebsocketMessageReceivedAction extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(InterpluginBroadcastToAllWebsocketMessageReceivedAction.class, "os-bpc-plugin");

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/websocketmessage/broadcast_to_all")
        );
    }

    @Override
    public String getName() {
        return "interplugin_broadcast_to_all_websocket_message_received_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestParamMissingException, RequestBodyMissingException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        String sendFromOpenSearchNode = getMandatoryQueryParamAsString(request, "fromNode");
        String websocketId = getMandatoryQueryParamAsString(request, "websocketId");
        // websocketId and serverUUID are only logged here, yet leaving either out still fails the
        // request with RequestParamMissingException.
        String serverUUID = getMandatoryQueryParamAsString(request, "serverUUID");

        LOG.debug("sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", websocketId=" + websocketId + ", serverUUID=" + serverUUID);

        String broadcastMessage = getMandatoryBodyAsString(request);

        return channel -> {
            // The check runs before createFromMessage, so createFromMessage is reached only for
            // bodies that passed it.
            if (BroadcastToAllWebsocketMessage.canBeCreatedFromMessage(broadcastMessage)) {
                BroadcastToAllWebsocketMessage broadcastToAllWebsocketMessage = BroadcastToAllWebsocketMessage.createFromMessage(broadcastMessage);

                // forward message to other servers
                manager.forwardWebsocketMessageToConnectedServers(sendFromOpenSearchNode, broadcastToAllWebsocketMessage);

                // OK is sent only after the manager call returns; an exception from that call
                // skips the response.
                sendOK(channel);
            } else {
                // Error path: the raw body goes to the error log and the caller gets a fixed bad
                // request text.
                LOG.error("Received the wrong 'broadcast_to_all' data: " + broadcastMessage);
                sendBadRequest(channel, "The provided 'broadcast_to_all' websocket message is invalid.");
            }

        };
    }

}
