/*
 * Integration tests for broadcast relaying between websocket servers across the cluster. Three
 * test servers are connected once for the whole class: two on node-1 and one on node-2. Setup
 * waits until each node lists its own servers. Each test sends from server A and uses its own
 * message text, so messages from earlier tests cannot satisfy later checks. Positive checks wait
 * for exact message equality; negative checks pause first and then assert that nothing arrived.
 */
package de.solnotor.bpc.opensearch.plugin.it;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static de.solnotor.bpc.opensearch.plugin.it.ClusterTestSupport.*;

/**
 * Servers A and B on node-1, C on node-2; broadcasts relayed between them through the cluster.
 */
public class BroadcastsIT {

    private static TestServer a;
    private static TestServer b;
    private static TestServer c;

    @BeforeClass
    public static void connect() throws Exception {
        a = TestServer.connectWithState(NODE1_WS, "it-broadcasts-a");
        b = TestServer.connectWithState(NODE1_WS, "it-broadcasts-b");
        c = TestServer.connectWithState(NODE2_WS, "it-broadcasts-c");
        // Each node relays to its own servers, so each must know their state.
        eventually(20, "node-1 lists A and B, node-2 lists C", () -> {
            String node1 = http("GET", NODE1_HTTP, "/_bpc/servers", null).body;
            return node1.contains("it-broadcasts-a") && node1.contains("it-broadcasts-b")
                    && http("GET", NODE2_HTTP, "/_bpc/servers", null).body.contains("it-broadcasts-c");
        });
    }

    @AfterClass
    public static void close() {
        // A null is skipped when connecting failed partway through setup.
        for (TestServer server : new TestServer[]{a, b, c}) {
            if (server != null) {
                server.close();
            }
        }
    }

    @Test
    public void broadcastToAllReachesEveryServer() throws Exception {
        // Broadcast to all includes the sender A itself.
        a.send("{\"type\":\"broadcast_to_all\",\"message\":\"it-bc-m1\"}");
        for (TestServer server : new TestServer[]{a, b, c}) {
            server.awaitMessage(20, "it-bc-m1"::equals);
        }
    }

    @Test
    public void broadcastToAllExceptSenderSkipsTheSender() throws Exception {
        a.send("{\"type\":\"broadcast_to_all_except_sender\",\"message\":\"it-bc-m2\"}");
        b.awaitMessage(20, "it-bc-m2"::equals);
        c.awaitMessage(20, "it-bc-m2"::equals);
        // The pause gives a wrongly delivered copy time to reach A before its absence is asserted.
        Thread.sleep(1000);
        a.assertNoneContaining("it-bc-m2");
    }

    @Test
    public void broadcastToReachesOnlyTheReceivers() throws Exception {
        // Receivers are named by server UUID. Only C is listed, so A and B must get nothing.
        a.send("{\"type\":\"broadcast_to\",\"receivers\":[\"it-broadcasts-c\"],\"message\":\"it-bc-m3\"}");
        c.awaitMessage(20, "it-bc-m3"::equals);
        Thread.sleep(1000);
        a.assertNoneContaining("it-bc-m3");
        b.assertNoneContaining("it-bc-m3");
    }

    @Test
    public void unknownTextIsRelayedAsItIs() throws Exception {
        String text = "it-bc-m4 a plain line";
        // Text that is not a known JSON message goes unchanged to every server, the sender
        // included.
        a.send(text);
        for (TestServer server : new TestServer[]{a, b, c}) {
            server.awaitMessage(20, text::equals);
        }
    }
}
