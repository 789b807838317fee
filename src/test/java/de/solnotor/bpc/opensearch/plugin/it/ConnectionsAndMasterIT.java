/*
 * Exercises the connection registry and master election across both nodes. Test servers connect to
 * one node or the other. The tests then poll both nodes' /_bpc/servers and /_bpc/servers/master
 * until the shared state matches, and use awaitContaining to check the set_as_master_server
 * messages the cluster pushes to the servers. Every test closes its servers in finally through
 * closeAll, since the election test needs no master left over from earlier tests.
 */
package de.solnotor.bpc.opensearch.plugin.it;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static de.solnotor.bpc.opensearch.plugin.it.ClusterTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ConnectionsAndMasterIT {

    private static final int[] BOTH_NODES = {NODE1_HTTP, NODE2_HTTP};

    @SuppressWarnings("unchecked")
    private static Map<String, Object> listed(int httpPort, String serverUUID) throws Exception {
        // Scans the "servers" array for the entry whose serverStateInfo carries this UUID. Entries
        // without state, such as a server connected without sendState, are skipped, and null means
        // the server is not listed on that node.
        for (Map<String, Object> server : (List<Map<String, Object>>) http("GET", httpPort, "/_bpc/servers", null).json().get("servers")) {
            Map<String, Object> state = (Map<String, Object>) server.get("serverStateInfo");
            if (state != null && serverUUID.equals(state.get("serverUUID"))) {
                return server;
            }
        }
        return null;
    }

    private static boolean isMaster(int httpPort, String serverUUID) throws Exception {
        Answer answer = http("GET", httpPort, "/_bpc/servers/master", null);
        // A 404 means no master is set. A 200 is matched on the quoted UUID, so a UUID that only
        // begins with the expected one does not count.
        return answer.status == 200 && answer.body.contains("\"" + serverUUID + "\"");
    }

    private static Answer postMaster(String query) throws Exception {
        // Always posts to node-1, and the query is appended as given, so "" produces the case with
        // no parameter.
        return http("POST", NODE1_HTTP, "/_bpc/servers/master" + query, null);
    }

    /**
     * Skips null entries for servers that were never connected and swallows errors on close, so
     * one failed close does not leave the rest open.
     */
    private static void closeAll(TestServer... servers) {
        for (TestServer server : servers) {
            try {
                if (server != null) {
                    server.close();
                }
            } catch (Exception ignored) {
                // already closed
            }
        }
    }

    @Test
    public void aServerConnectedToNode1IsListedWithStateAndModulesOnBothNodes() throws Exception {
        TestServer server = TestServer.connectWithState(NODE1_WS, "it-cm-connect");
        try {
            server.send("{\"type\":\"server_loaded_modules\",\"serverLoadedModules\":[\"mod-a\",\"mod-b\"]}");
            // Holds the websocket id seen on the first node, so the second node must report the
            // very same id for the entry.
            Object websocketId = null;
            for (int port : BOTH_NODES) {
                // Node-2 learns of the server only later. Until then listed returns null and the
                // get throws, which eventually counts as another try.
                eventually(20, port + " lists it-cm-connect with its modules",
                        () -> List.of("mod-a", "mod-b").equals(listed(port, "it-cm-connect").get("serverLoadedModules")));
                Map<String, Object> entry = listed(port, "it-cm-connect");
                assertEquals("node-1", entry.get("connectedNode"));
                // The state must equal exactly what connectWithState sent, with no fields added or
                // changed by the node.
                assertEquals(Map.of("serverUUID", "it-cm-connect", "masterServer", false, "maintenanceModeEnabled", false),
                        entry.get("serverStateInfo"));
                assertNotNull(entry.get("websocketId"));
                if (websocketId != null) {
                    assertEquals(websocketId, entry.get("websocketId"));
                }
                websocketId = entry.get("websocketId");
            }
        } finally {
            closeAll(server);
        }
    }

    @Test
    public void theFirstServerWhoseStateArrivesIsElectedButNotOneInMaintenance() throws Exception {
        // Between test classes no server stays connected, and the last one leaving unsets the master.
        eventually(20, "no master server is set", () -> http("GET", NODE1_HTTP, "/_bpc/servers/master", null).status == 404);
        // Connected without state so that its first state can carry maintenance on. The 404 on
        // node-2 below then shows this state did not make it master.
        TestServer maintenance = TestServer.connect(NODE1_WS, "it-cm-elect-maint");
        TestServer first = null;
        try {
            maintenance.sendState(true);
            eventually(20, "node-2 lists it-cm-elect-maint", () -> listed(NODE2_HTTP, "it-cm-elect-maint") != null);
            assertEquals(404, http("GET", NODE2_HTTP, "/_bpc/servers/master", null).status);

            // Connected to node-2, so the election is triggered from the other node than the
            // maintenance server's.
            first = TestServer.connectWithState(NODE2_WS, "it-cm-elect-first");
            first.awaitContaining(20, "set_as_master_server", "it-cm-elect-first");
            // The server in maintenance is still told who the master is.
            maintenance.awaitContaining(20, "set_as_master_server", "it-cm-elect-first");
            for (int port : BOTH_NODES) {
                eventually(20, port + " answers it-cm-elect-first as master", () -> isMaster(port, "it-cm-elect-first"));
            }
        } finally {
            closeAll(maintenance, first);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void postMasterSetsAnotherServerAndAnswersItsErrorPaths() throws Exception {
        TestServer a = TestServer.connectWithState(NODE1_WS, "it-cm-post-a");
        TestServer b = TestServer.connectWithState(NODE2_WS, "it-cm-post-b");
        TestServer maintenance = TestServer.connect(NODE1_WS, "it-cm-post-maint");
        try {
            maintenance.sendState(true);
            // All three must be listed on node-1 before the POST, because node-1 answers it and an
            // unknown UUID gets 404.
            eventually(20, "a master is set and node-1 lists all three", () -> http("GET", NODE1_HTTP, "/_bpc/servers/master", null).status == 200
                    && listed(NODE1_HTTP, "it-cm-post-a") != null && listed(NODE1_HTTP, "it-cm-post-b") != null
                    && listed(NODE1_HTTP, "it-cm-post-maint") != null);
            Map<String, Object> master = http("GET", NODE1_HTTP, "/_bpc/servers/master", null).json();
            // Whichever of a and b was elected first, the target is the other one, so the POST
            // always changes the master.
            TestServer target = "it-cm-post-b".equals(((Map<String, Object>) master.get("serverStateInfo")).get("serverUUID")) ? a : b;

            assertEquals(200, postMaster("?serverUUID=" + target.serverUUID).status);
            for (TestServer server : new TestServer[]{a, b, maintenance}) {
                // Every connected server, the one in maintenance included, must get the message
                // naming the target; the quotes rule out a mere prefix match.
                server.awaitContaining(20, "set_as_master_server", "\"" + target.serverUUID + "\"");
            }
            eventually(20, "node-2 answers the new master", () -> isMaster(NODE2_HTTP, target.serverUUID));

            // What a BPC server does on set_as_master_server: it reports itself as master.
            target.send("{\"type\":\"server_state_info\",\"serverStateInfo\":{\"serverUUID\":\"" + target.serverUUID
                    + "\",\"masterServer\":true,\"maintenanceModeEnabled\":false}}");
            // Retried until node-1 holds the target's self-reported master state and answers that
            // the server is already master.
            eventually(20, "POST answers already master", () -> {
                Answer answer = postMaster("?serverUUID=" + target.serverUUID);
                return answer.status == 200 && answer.body.contains("already the master server");
            });
            // Expected errors: no serverUUID gives 400, an unknown UUID gives 404, and a server in
            // maintenance gives 400.
            assertEquals(400, postMaster("").status);
            assertEquals(404, postMaster("?serverUUID=it-cm-post-unknown").status);
            assertEquals(400, postMaster("?serverUUID=it-cm-post-maint").status);
        } finally {
            closeAll(a, b, maintenance);
        }
    }

    @Test
    public void aDisconnectedMasterLeavesWithItsFiltersAndAnotherServerIsElected() throws Exception {
        TestServer gone = TestServer.connectWithState(NODE1_WS, "it-cm-gone");
        TestServer stays = TestServer.connectWithState(NODE2_WS, "it-cm-stays");
        try {
            eventually(20, "node-1 lists both", () -> listed(NODE1_HTTP, "it-cm-gone") != null && listed(NODE1_HTTP, "it-cm-stays") != null);
            assertEquals(200, postMaster("?serverUUID=it-cm-gone").status);
            eventually(20, "node-2 answers it-cm-gone as master", () -> isMaster(NODE2_HTTP, "it-cm-gone"));
            assertEquals(200, http("PUT", NODE1_HTTP, "/_bpc/filter", "{\"serverUUID\":\"it-cm-gone\",\"index\":\"it-cm-gone-index\"}").status);
            eventually(20, "node-2 has the filter",
                    () -> http("GET", NODE2_HTTP, "/_bpc/filter?serverUUID=it-cm-gone", null).body.contains("it-cm-gone-index"));
            // If it-cm-stays was elected before the POST, an old set_as_master_server naming it
            // sits in this list. Clearing the list keeps that message from satisfying the wait
            // after the disconnect.
            stays.received.clear();

            gone.close();
            // On each node, both the registry entry and the filter of the disconnected master must
            // disappear.
            for (int port : BOTH_NODES) {
                eventually(20, port + " no longer lists it-cm-gone nor its filter", () -> listed(port, "it-cm-gone") == null
                        && !http("GET", port, "/_bpc/filter", null).body.contains("it-cm-gone-index"));
            }
            stays.awaitContaining(20, "set_as_master_server", "it-cm-stays");
            for (int port : BOTH_NODES) {
                eventually(20, port + " answers it-cm-stays as master", () -> isMaster(port, "it-cm-stays"));
            }
        } finally {
            closeAll(gone, stays);
        }
    }
}
