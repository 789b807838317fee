/*
 * Checks how the base REST handler turns a failure thrown while preparing a request into an HTTP
 * status. FailingHandler throws a chosen exception from the three-argument prepareRequest, and
 * answer calls the two-argument prepareRequest, runs the consumer it returns on a proxy channel
 * and reads the status of the response sent to it.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action;

import static org.junit.Assert.assertEquals;

import de.solnotor.bpc.opensearch.plugin.BpcPlugin;
import de.solnotor.bpc.opensearch.plugin.Manager;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.opensearch.client.node.NodeClient;
import org.opensearch.core.rest.RestStatus;
import org.opensearch.rest.RestChannel;
import org.opensearch.rest.RestRequest;
import org.opensearch.rest.RestResponse;

public class BaseBpcPluginRestHandlerTest {

    /** A handler whose request preparation fails with the given exception. */
    private static class FailingHandler extends BaseBpcPluginRestHandler {

        private final Exception failure;

        FailingHandler(Exception failure) {
            this.failure = failure;
        }

        @Override
        public String getName() {
            return "failing";
        }

        @Override
        protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) {
            // Going through rethrow with E bound to RuntimeException lets a checked exception
            // leave this method without a throws clause.
            return FailingHandler.<RuntimeException>rethrow(failure);
        }

        @SuppressWarnings("unchecked")
        private static <E extends Exception> RestChannelConsumer rethrow(Exception failure) throws E {
            // The cast is unchecked and erased, so the given exception object itself is thrown.
            throw (E) failure;
        }

        RestStatus answer() throws Exception {
            RestResponse[] response = new RestResponse[1];
            // Only the response passed to sendResponse is recorded; every other channel method
            // returns null.
            RestChannel channel = (RestChannel) Proxy.newProxyInstance(RestChannel.class.getClassLoader(), new Class<?>[]{RestChannel.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("sendResponse")) {
                            response[0] = (RestResponse) args[0];
                        }
                        return null;
                    });
            // The null request and client reach only the failing override, which never reads them.
            prepareRequest(null, null).accept(channel);
            return response[0].status();
        }
    }

    @Test
    public void missingParameterOrBodyAnswer400AndOtherFailures500() throws Exception {
        new BpcPlugin();
        assertEquals(RestStatus.BAD_REQUEST, new FailingHandler(new RequestParamMissingException("serverUUID")).answer());
        assertEquals(RestStatus.BAD_REQUEST, new FailingHandler(new RequestBodyMissingException("The content in the request body is missing.")).answer());
        assertEquals(RestStatus.INTERNAL_SERVER_ERROR, new FailingHandler(new IllegalStateException("failed")).answer());
    }
}
