/*
 * Stops and restarts node-2 through scripts/opensearch.sh. It checks that node-1 drops the server
 * that was connected to node-2, and that the restarted node-2 receives the servers, the master and
 * the filters, so its answers equal node-1's.
 */
package de.solnotor.bpc.opensearch.plugin.it;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;

import static de.solnotor.bpc.opensearch.plugin.it.ClusterTestSupport.*;
import static org.junit.Assert.assertEquals;

public class NodeLeaveJoinIT {

    private static void node2(String command) throws Exception {
        // Runs the script with the command and node number 2, sharing this process's output. The
        // call blocks until the script finishes and fails unless it exits with 0.
        assertEquals(command + " node-2", 0, new ProcessBuilder("scripts/opensearch.sh", command, "2").inheritIO().start().waitFor());
    }

    private static boolean lists(int httpPort, String serverUUID) throws Exception {
        return http("GET", httpPort, "/_bpc/servers", null).body.contains("\"serverUUID\":\"" + serverUUID + "\"");
    }

    /**
     * The parsed answers of both nodes, the servers list taken as a set (its order may differ).
     */
    private static boolean sameOnBothNodes(String path) throws Exception {
        Answer node1 = http("GET", NODE1_HTTP, path, null);
        Answer node2 = http("GET", NODE2_HTTP, path, null);
        Map<String, Object> json1 = node1.json();
        Map<String, Object> json2 = node2.json();
        // When both answers hold a servers list, only the lists are compared, as sets, and status
        // is ignored. Other paths need equal status and equal parsed bodies, so two matching 404
        // answers also count as the same.
        if (json1.get("servers") instanceof List && json2.get("servers") instanceof List) {
            return new HashSet<>((List<?>) json1.get("servers")).equals(new HashSet<>((List<?>) json2.get("servers")));
        }
        return node1.status == node2.status && Objects.equals(json1, json2);
    }

    @Test
    public void node2LeavesWithItsServerAndGetsThePluginModelWhenItJoinsAgain() throws Exception {
        TestServer onNode1 = TestServer.connectWithState(NODE1_WS, "it-nlj-1");
        TestServer onNode2 = TestServer.connectWithState(NODE2_WS, "it-nlj-2");
        boolean node2Stopped = false;
        try {
            eventually(20, "node-1 lists both servers and a master is set", () -> lists(NODE1_HTTP, "it-nlj-1") && lists(NODE1_HTTP, "it-nlj-2")
                    && http("GET", NODE1_HTTP, "/_bpc/servers/master", null).status == 200);
            assertEquals(200, http("PUT", NODE1_HTTP, "/_bpc/filter", "{\"serverUUID\":\"it-nlj-1\",\"index\":\"it-nlj-index\"}").status);

            // Set before stopping, so finally restarts node-2 even if the stop command itself
            // fails.
            node2Stopped = true;
            node2("stop-node");
            eventually(20, "node-1 no longer lists it-nlj-2", () -> !lists(NODE1_HTTP, "it-nlj-2") && lists(NODE1_HTTP, "it-nlj-1"));

            node2("start-node");
            // Cleared only after start-node exits with 0, so a failed start is tried once more in
            // finally.
            node2Stopped = false;
            eventually(20, "node-2 lists it-nlj-1", () -> lists(NODE2_HTTP, "it-nlj-1"));
            for (String path : new String[]{"/_bpc/servers", "/_bpc/servers/master", "/_bpc/filter"}) {
                eventually(20, "node-2 answers " + path + " as node-1 does", () -> sameOnBothNodes(path));
            }
        } finally {
            if (node2Stopped) {
                node2("start-node");
            }
            for (TestServer server : new TestServer[]{onNode1, onNode2}) {
                try {
                    server.close();
                } catch (Exception ignored) {
                    // closed when node-2 stopped
                }
            }
            // Deletes the test filter so later tests find nothing left over for it-nlj-1.
            http("DELETE", NODE1_HTTP, "/_bpc/filter/all", "{\"serverUUID\":\"it-nlj-1\"}");
        }
    }
}
