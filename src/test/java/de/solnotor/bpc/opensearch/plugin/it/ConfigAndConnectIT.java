/*
 * Checks against the live cluster that each node reports its own websocket port, the plugin name
 * and the version through /_bpc/config. It also checks that a server connected to node-1 shows up
 * in node-2's server list.
 */
package de.solnotor.bpc.opensearch.plugin.it;

import java.util.Map;

import org.junit.Test;

import static de.solnotor.bpc.opensearch.plugin.it.ClusterTestSupport.*;
import static org.junit.Assert.assertEquals;

public class ConfigAndConnectIT {

    @Test
    public void eachNodeAnswersItsConfig() throws Exception {
        Map<String, Object> node1 = http("GET", NODE1_HTTP, "/_bpc/config", null).json();
        Map<String, Object> node2 = http("GET", NODE2_HTTP, "/_bpc/config", null).json();
        assertEquals(NODE1_WS, node1.get("websocketPort"));
        assertEquals(NODE2_WS, node2.get("websocketPort"));
        assertEquals("os-bpc-plugin", node1.get("name"));
        // The expected version comes from the project.version system property, falling back to the
        // literal when the property is unset.
        assertEquals(System.getProperty("project.version", "2.19.6.0"), node2.get("version"));
    }

    @Test
    public void aConnectedServerIsListedOnTheOtherNode() throws Exception {
        TestServer server = TestServer.connectWithState(NODE1_WS, "it-connect-1");
        try {
            eventually(20, "node-2 lists it-connect-1",
                    () -> http("GET", NODE2_HTTP, "/_bpc/servers", null).body.contains("it-connect-1"));
        } finally {
            server.close();
        }
    }
}
