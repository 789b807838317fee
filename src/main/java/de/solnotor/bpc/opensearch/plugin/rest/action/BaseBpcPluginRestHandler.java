/*
 * Base for the plugin's REST handlers. prepareRequest fetches the Manager from the plugin
 * singleton and delegates to the subclass's three-argument prepareRequest. Any exception thrown
 * while preparing becomes a consumer that sends an error response once the channel is available.
 * The protected helpers read mandatory parameters and bodies and throw
 * RequestParamMissingException or RequestBodyMissingException, which sendError answers with 400;
 * every other exception becomes 500.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action;

import de.solnotor.bpc.opensearch.plugin.BpcPlugin;
import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTOInstantiationException;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;
import org.opensearch.rest.RestChannel;
import org.opensearch.rest.RestRequest;

public abstract class BaseBpcPluginRestHandler extends BaseRestHandler {

    private static final Logger LOG = Loggers.getLogger(BaseBpcPluginRestHandler.class, "os-bpc-plugin");

    /**
     * Exceptions from fetching the Manager or from the subclass, checked ones included, are turned
     * into a deferred error response instead of propagating to OpenSearch.
     */
    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient nodeClient) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient);

        try {
            final Manager manager = BpcPlugin.getInstance().getManager();
            return prepareRequest(request, nodeClient, manager);

        } catch (final Exception ex) {
            // The exception is captured and sent only when OpenSearch runs the consumer with the
            // response channel.
            return channel -> sendError(channel, ex);
        }
    }

    /**
     * Subclasses build the consumer here and may throw the missing-parameter, missing-body or DTO
     * exceptions, which the wrapper above turns into responses.
     */
    protected abstract RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException, RequestParamMissingException, OpenSearchPluginDTOInstantiationException;

    /**
     * An absent parameter and an empty one are both treated as missing; for example "?id=" yields
     * "" and throws with the message "Request parameter 'id' is missing.".
     */
    protected String getMandatoryQueryParamAsString(final RestRequest request, final String paramName) throws RequestParamMissingException {
        final String paramValue = request.param(paramName, null);

        if (paramValue == null || paramValue.length() == 0) {
            throw new RequestParamMissingException(paramName);
        }

        return paramValue;
    }

    /**
     * A null request is treated like a request with no body.
     */
    protected String getMandatoryBodyAsString(final RestRequest request) throws RequestBodyMissingException {
        if (request == null || !request.hasContent()) {
            throw new RequestBodyMissingException("The content in the request body is missing.");
        }

        return request.content().utf8ToString();
    }

    /**
     * Every failure throws RequestBodyMissingException with its own message: no content, a null
     * map from JsonUtil, or text that fails JSON parsing. All three reach the client as 400.
     */
    protected Map<String, Object> getMandatoryJsonBodyAsMap(final RestRequest request) throws RequestBodyMissingException {
        if (request == null || !request.hasContent()) {
            throw new RequestBodyMissingException("The content in the request body is missing.");
        }
        try {
            final Map<String, Object> map = JsonUtil.asMap(request.content().utf8ToString());
            if (map == null)
                throw new RequestBodyMissingException("The content in the request body is empty.");

            return map;
        } catch (IOException ex) {
            throw new RequestBodyMissingException("The content in the request body is not a valid JSON.");
        }
    }

    /**
     * Sends a plain "OK" body with status 200.
     */
    protected void sendOK(final RestChannel channel) {
        LOG.debug("sendOK channel=...");
        channel.sendResponse(new BytesRestResponse(RestStatus.OK, "OK"));
    }

    protected void sendOK(final RestChannel channel, final String message) {
        LOG.debug("sendOK channel=..., message=" + message);
        channel.sendResponse(new BytesRestResponse(RestStatus.OK, message));
    }

    /**
     * Serializes the DTO with null params into a builder that try-with-resources closes; an
     * IOException during building is answered through sendError as 500.
     */
    protected void sendDTO(final RestChannel channel, final OpenSearchPluginDTO dto) {
        LOG.debug("sendDTO channel=..., dto=...");
        try (final XContentBuilder builder = channel.newBuilder()) {
            dto.toXContent(builder, null);
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        } catch (final IOException ex) {
            sendError(channel, ex);
        }
    }

    protected void sendNotFound(final RestChannel channel, final String message) {
        LOG.debug("sendNotFound channel=..., message=" + message);
        channel.sendResponse(new BytesRestResponse(RestStatus.NOT_FOUND, message));
    }

    protected void sendBadRequest(final RestChannel channel, final String message) {
        LOG.debug("sendBadRequest channel=..., message=" + message);
        channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, message));
    }

    /**
     * Missing-parameter and missing-body exceptions become 400 with their own message; anything
     * else is logged and becomes 500.
     */
    protected void sendError(final RestChannel channel, final Exception ex) {
        LOG.debug("sendError channel=..., ex=...");
        if (ex instanceof RequestParamMissingException) {
            channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        } else if (ex instanceof RequestBodyMissingException) {
            channel.sendResponse(new BytesRestResponse(RestStatus.BAD_REQUEST, ex.getMessage()));
        } else {
            // Only unexpected exceptions are logged at error level. The exception message becomes
            // the response body, or the exception itself when it has no message.
            LOG.error("Unexpected error occurred.", ex);
            channel.sendResponse(new BytesRestResponse(RestStatus.INTERNAL_SERVER_ERROR,
                    ex.getMessage() == null ? ex.toString() : ex.getMessage()));
        }
    }
}
