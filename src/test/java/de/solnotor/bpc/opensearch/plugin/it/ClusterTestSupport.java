/*
 * Provides the shared helpers the integration tests use against the running cluster. http sends
 * one request with a 60-second timeout and wraps the status and body in an Answer. eventually
 * polls a check every 250 ms until it returns true or a deadline passes. TestServer opens a
 * websocket to a node's /ws/_bpc path and records every complete text message it receives. Tests
 * typically connect TestServers, send messages over them, then poll the nodes' REST endpoints or
 * the recorded messages until the expected effect appears.
 */
package de.solnotor.bpc.opensearch.plugin.it;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Talks to the two-node cluster that the build starts: node-1 (http 9200, websocket 8887) and
 * node-2 (http 9201, websocket 8888). A TestServer is a websocket client that plays a BPC server.
 */
public class ClusterTestSupport {

    public static final int NODE1_HTTP = 9200;
    public static final int NODE2_HTTP = 9201;
    public static final int NODE1_WS = 8887;
    public static final int NODE2_WS = 8888;

    /**
     * One client serves both plain requests and websockets, and every test class shares it through
     * the static helpers.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    public static class Answer {
        public final int status;
        public final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /**
         * Parses the body as a JSON object via JsonUtil; tests call it only on answers they expect
         * to carry JSON.
         */
        public Map<String, Object> json() throws IOException {
            return JsonUtil.asMap(body);
        }

        @Override
        public String toString() {
            // Used as an assertion message, so a failure shows status and body together, for
            // example "404 {...}".
            return status + " " + body;
        }
    }

    public static Answer http(String method, int port, String path, String body) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .timeout(Duration.ofSeconds(60));
        if (body == null) {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            builder.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body));
        }
        // Blocks until the whole body is read; an IO error or the 60-second timeout surfaces as an
        // exception, not as an Answer.
        HttpResponse<String> response = HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body());
    }

    /**
     * Retries the check until it holds, up to the given seconds.
     */
    public static void eventually(int seconds, String what, ThrowingCheck check) throws Exception {
        // With seconds 0 the loop never runs and the method fails at once. With 20 the check runs
        // roughly 80 times, fewer if each try is slow.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        Throwable last = null;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (Exception | AssertionError ex) {
                last = ex;
            }
            Thread.sleep(250);
        }
        // fail throws an AssertionError, so a timed-out wait never returns normally.
        fail("Not reached within " + seconds + " s: " + what + (last == null ? "" : " (" + last + ")"));
    }

    /**
     * Unlike a plain supplier, the check may throw, so HTTP calls and JSON parsing can sit
     * directly inside the lambdas.
     */
    public interface ThrowingCheck {
        boolean holds() throws Exception;
    }

    /**
     * A websocket client in the role of a BPC server; it keeps every text it receives.
     */
    public static class TestServer implements WebSocket.Listener {
        public final String serverUUID;
        /**
         * The websocket listener thread writes this list while test threads iterate it, so it is a
         * copy-on-write list. Tests may clear it to ignore earlier messages.
         */
        public final List<String> received = new CopyOnWriteArrayList<>();
        /**
         * Gathers the fragments of one text message until the last one arrives; only onText
         * touches it.
         */
        private final StringBuilder partial = new StringBuilder();
        private WebSocket webSocket;

        private TestServer(String serverUUID) {
            this.serverUUID = serverUUID;
        }

        /**
         * Blocks until the handshake completes. The server object is its own listener, so it
         * records messages from the first one. Nothing is sent here, so the node sees no state for
         * this UUID until sendState.
         */
        public static TestServer connect(int wsPort, String serverUUID) throws Exception {
            TestServer server = new TestServer(serverUUID);
            server.webSocket = HTTP.newWebSocketBuilder()
                    .buildAsync(URI.create("ws://localhost:" + wsPort + "/ws/_bpc"), server).get();
            return server;
        }

        /**
         * Connects and sends its state, neither master nor in maintenance.
         */
        public static TestServer connectWithState(int wsPort, String serverUUID) throws Exception {
            TestServer server = connect(wsPort, serverUUID);
            server.sendState(false);
            return server;
        }

        /**
         * masterServer is always sent as false; a test that needs a server to report itself as
         * master writes that message by hand.
         */
        public void sendState(boolean maintenance) throws Exception {
            send("{\"type\":\"server_state_info\",\"serverStateInfo\":{\"serverUUID\":\"" + serverUUID
                    + "\",\"masterServer\":false,\"maintenanceModeEnabled\":" + maintenance + "}}");
        }

        public void send(String text) throws Exception {
            // Waits for the send to finish, so messages from one test server leave in call order.
            webSocket.sendText(text, true).get();
        }

        /**
         * Rescans the whole list every 100 ms, so a message that arrived before the call also
         * matches. The first match in arrival order is returned.
         */
        public String awaitMessage(int seconds, Predicate<String> predicate) throws Exception {
            long deadline = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < deadline) {
                for (String message : received) {
                    if (predicate.test(message)) {
                        return message;
                    }
                }
                Thread.sleep(100);
            }
            fail(serverUUID + " did not receive the expected message within " + seconds + " s; received: " + received);
            // fail throws, so this line is never reached; it exists only because the method must
            // return a value.
            return null;
        }

        public String awaitContaining(int seconds, String... parts) throws Exception {
            // A message matches only if it contains every part as a substring; with no parts, any
            // message matches.
            return awaitMessage(seconds, message -> List.of(parts).stream().allMatch(message::contains));
        }

        public void assertNoneContaining(String part) {
            // Only messages that have already arrived are checked, so callers sleep first to give
            // a wrongly sent message time to show up.
            assertFalse(serverUUID + " received " + part + ": " + received, received.stream().anyMatch(m -> m.contains(part)));
        }

        public void close() {
            // Blocks until the close frame is sent. Callers that may meet an already dropped
            // connection catch the resulting exception.
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // One message can arrive in several fragments, and last marks its end.
            partial.append(data);
            if (last) {
                received.add(partial.toString());
                partial.setLength(0);
            }
            // Requests the next message; without this request the websocket delivers no further
            // messages.
            webSocket.request(1);
            return null;
        }
    }
}
