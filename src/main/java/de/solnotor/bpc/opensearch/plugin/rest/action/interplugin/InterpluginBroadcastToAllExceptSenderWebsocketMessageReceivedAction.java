/*
 * Accepts a "broadcast_to_all_except_sender" websocket message forwarded by another node over
 * POST. It reads three mandatory query parameters, fromNode, websocketId and serverUUID, and takes
 * the body as a raw string. Parameter and body checks throw eagerly in prepareRequest. Message
 * validation is deferred to the channel consumer, which either passes the parsed message, the
 * sender node and serverUUID to the manager and replies OK, or logs the body and replies bad
 * request.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestParamMissingException;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestHandler;
import org.opensearch.rest.RestRequest;

public class InterpluginBroadcastToAllExceptSenderWebsocketMessageReceivedAction extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(InterpluginBroadcastToAllExceptSenderWebsocketMessageReceivedAction.class, "os-bpc-plugin");

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.POST, "/_bpc/interplugin/websocketmessage/broadcast_to_all_except_sender")
        );
    }

    @Override
    public String getName() {
        return "interplugin_broadcast_to_all_except_sender_websocket_message_received_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestParamMissingException, RequestBodyMissingException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        // A missing parameter throws RequestParamMissingException here, before any consumer
        // exists. websocketId is required even though this handler only logs it.
        String sendFromOpenSearchNode = getMandatoryQueryParamAsString(request, "fromNode");
        String websocketId = getMandatoryQueryParamAsString(request, "websocketId");
        String serverUUID = getMandatoryQueryParamAsString(request, "serverUUID");

        LOG.debug("sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", websocketId=" + websocketId + ", serverUUID=" + serverUUID);

        String broadcastMessage = getMandatoryBodyAsString(request);

        return channel -> {
            // Validating inside the consumer turns malformed content into a bad request response
            // instead of an exception from prepareRequest.
            if (BroadcastToAllExceptSenderWebsocketMessage.canBeCreatedFromMessage(broadcastMessage)) {
                BroadcastToAllExceptSenderWebsocketMessage broadcastToAllExceptSenderWebsocketMessage = BroadcastToAllExceptSenderWebsocketMessage.createFromMessage(broadcastMessage);

                // Unlike the broadcast_to_all and broadcast_to handlers, this call also passes
                // serverUUID to the manager.
                manager.forwardWebsocketMessageToConnectedServers(sendFromOpenSearchNode, broadcastToAllExceptSenderWebsocketMessage, serverUUID);

                sendOK(channel);
            } else {
                // The whole raw body is logged, so large messages produce large error entries.
                LOG.error("Received the wrong 'broadcast_to_all_except_sender' data: " + broadcastMessage);
                sendBadRequest(channel, "The provided 'broadcast_to_all_except_sender' websocket message is invalid.");
            }

        };
    }

}
