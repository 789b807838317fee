/*
 * Calls node-2's /_bpc/interplugin endpoints directly, the way another node would, and checks that
 * each call changes only node-2's local state or reaches only node-2's connected servers. The
 * fromNode parameter names the sending node, and a call without it or without a required body must
 * answer 400. @Before connects the three servers and waits until node-1 lists them. @After removes
 * the test filters and the fake connection, then closes the servers.
 */
package de.solnotor.bpc.opensearch.plugin.it;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static de.solnotor.bpc.opensearch.plugin.it.ClusterTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The interplugin endpoints reach the manager of the node called, and only that one: server A on
 * node-1, servers B and C on node-2; every call goes to node-2.
 */
public class InterpluginIT {

    private static final String IP = "/_bpc/interplugin/";
    /**
     * Every interplugin call in these tests carries this parameter, except where a test leaves it
     * out to get 400.
     */
    private static final String FROM = "?fromNode=it-ip-node";

    private TestServer a;
    private TestServer b;
    private TestServer c;

    /**
     * A removed websocket id is never listed again, so each test uses its own.
     */
    private final String websocketId = "it-ip-ws-" + System.nanoTime();

    @Before
    public void connect() throws Exception {
        a = TestServer.connectWithState(NODE1_WS, "it-ip-a");
        b = TestServer.connectWithState(NODE2_WS, "it-ip-b");
        c = TestServer.connectWithState(NODE2_WS, "it-ip-c");
        eventually(20, "node-1 lists A, B and C", () -> {
            String node1 = http("GET", NODE1_HTTP, "/_bpc/servers", null).body;
            return node1.contains("it-ip-a") && node1.contains("it-ip-b") && node1.contains("it-ip-c");
        });
    }

    @After
    public void close() throws Exception {
        // Runs whatever the test added, and the answers are not checked, so cleanup cannot fail
        // the test.
        http("POST", NODE2_HTTP, IP + "changesfilter/removeall" + FROM, "{\"serverUUID\":\"it-ip-f\"}");
        http("POST", NODE2_HTTP, IP + "connection/removed" + FROM, "{\"connectedNode\":\"it-ip-node\",\"websocketId\":\"" + websocketId + "\"}");
        for (TestServer server : new TestServer[]{a, b, c}) {
            server.close();
        }
    }

    private static Answer post(String path, String body) throws Exception {
        return http("POST", NODE2_HTTP, IP + path, body);
    }

    private static String filtersOf(int port) throws Exception {
        // Tests compare this body as exact JSON, for example {"filters":[]} when nothing is stored
        // for it-ip-f.
        return http("GET", port, "/_bpc/filter?serverUUID=it-ip-f", null).body;
    }

    @Test
    public void changesFilterEndpointsChangeOnlyTheCalledNode() throws Exception {
        assertEquals(200, post("changesfilter/add" + FROM, "{\"serverUUID\":\"it-ip-f\",\"index\":\"it-ip-x\"}").status);
        assertEquals(200, post("changesfilter/add" + FROM, "{\"serverUUID\":\"it-ip-f\",\"index\":\"it-ip-y\"}").status);
        assertTrue(filtersOf(NODE2_HTTP).contains("it-ip-x"));
        // Gives a filter that wrongly spread to node-1 a second to appear before the empty check.
        Thread.sleep(1000);
        assertEquals("{\"filters\":[]}", filtersOf(NODE1_HTTP));

        assertEquals(200, post("changesfilter/remove" + FROM, "{\"serverUUID\":\"it-ip-f\",\"index\":\"it-ip-x\"}").status);
        // After it-ip-x is removed only it-ip-y is left, shown with
        // sendIndexEventsOnlyForModifiedSources false because the add did not set it.
        assertEquals("{\"filters\":[{\"index\":\"it-ip-y\",\"sendIndexEventsOnlyForModifiedSources\":false}]}", filtersOf(NODE2_HTTP));
        assertEquals(200, post("changesfilter/removeall" + FROM, "{\"serverUUID\":\"it-ip-f\"}").status);
        assertEquals("{\"filters\":[]}", filtersOf(NODE2_HTTP));
    }

    @Test
    public void connectionEndpointsChangeOnlyTheCalledNode() throws Exception {
        // The fake connection names it-ip-node as its node and has maintenance on. The checks
        // right after the add show node-2 lists it at once while node-1 never does.
        String connection = "{\"connectedNode\":\"it-ip-node\",\"websocketId\":\"" + websocketId + "\",\"serverStateInfo\":{\"serverUUID\":\"it-ip-ghost\","
                + "\"masterServer\":false,\"maintenanceModeEnabled\":true}}";
        assertEquals(200, post("connection/added_or_updated" + FROM, connection).status);
        assertTrue(http("GET", NODE2_HTTP, "/_bpc/servers", null).body.contains("it-ip-ghost"));
        assertFalse(http("GET", NODE1_HTTP, "/_bpc/servers", null).body.contains("it-ip-ghost"));
        assertEquals(200, post("connection/removed" + FROM, connection).status);
        assertFalse(http("GET", NODE2_HTTP, "/_bpc/servers", null).body.contains("it-ip-ghost"));
    }

    @Test
    public void indexOperationAndBroadcastsReachTheServersOfTheCalledNode() throws Exception {
        assertEquals(200, post("index_operation" + FROM, "{\"index\":\"it-ip-i\",\"aliases\":[],\"id\":\"7\",\"operation\":\"DELETE\",\"version\":4}").status);
        // The sender is it-ip-b, so broadcast_to_all_except_sender must skip B but reach C.
        // broadcast_to names B and A, and A sits on node-1, so only B may get it.
        String sender = FROM + "&websocketId=it-ip-wsid&serverUUID=it-ip-b";
        assertEquals(200, post("websocketmessage/broadcast_to_all" + sender, "{\"type\":\"broadcast_to_all\",\"message\":\"it-ip-m1\"}").status);
        assertEquals(200, post("websocketmessage/broadcast_to_all_except_sender" + sender,
                "{\"type\":\"broadcast_to_all_except_sender\",\"message\":\"it-ip-m2\"}").status);
        assertEquals(200, post("websocketmessage/broadcast_to" + sender, "{\"type\":\"broadcast_to\",\"receivers\":[\"it-ip-b\",\"it-ip-a\"],\"message\":\"it-ip-m3\"}").status);

        // The forwarded index operation gains "source":null. B is matched on the full text, C only
        // on the index name.
        b.awaitContaining(20, "{\"type\":\"index_operation\",\"indexOperation\":{\"index\":\"it-ip-i\",\"aliases\":[],\"id\":\"7\",\"operation\":\"DELETE\",\"version\":4,\"source\":null}}");
        c.awaitContaining(20, "\"it-ip-i\"");
        b.awaitMessage(20, "it-ip-m1"::equals);
        c.awaitMessage(20, "it-ip-m1"::equals);
        c.awaitMessage(20, "it-ip-m2"::equals);
        b.awaitMessage(20, "it-ip-m3"::equals);
        // Gives any wrongly delivered message a second to arrive before the negative checks.
        Thread.sleep(1000);
        b.assertNoneContaining("it-ip-m2");
        c.assertNoneContaining("it-ip-m3");
        for (String part : new String[]{"it-ip-i", "it-ip-m1", "it-ip-m2", "it-ip-m3"}) {
            a.assertNoneContaining(part);
        }
    }

    @Test
    public void missingParameterOrBodyOrAWrongBroadcastAnswer400() throws Exception {
        // Cases in order: no fromNode, no body, a broadcast without sender parameters, and a body
        // type that differs from the broadcast_to path. The last check shows the rejected add
        // stored nothing.
        assertEquals(400, post("changesfilter/add", "{\"serverUUID\":\"it-ip-f\",\"index\":\"it-ip-x\"}").status);
        assertEquals(400, post("index_operation" + FROM, null).status);
        assertEquals(400, post("websocketmessage/broadcast_to_all", "{\"type\":\"broadcast_to_all\",\"message\":\"it-ip-m4\"}").status);
        assertEquals(400, post("websocketmessage/broadcast_to" + FROM + "&websocketId=w&serverUUID=s",
                "{\"type\":\"broadcast_to_all\",\"message\":\"it-ip-m4\"}").status);
        assertEquals("{\"filters\":[]}", filtersOf(NODE2_HTTP));
    }
}
