/*
 * Tests how BpcConnections picks the sockets for a send, chooses the next master, and merges
 * copies of a connection. The connect fixture builds four connections: three on node-1 with fake
 * sockets, and one on node-2 known only by its data. Each fake socket logs its id into sentTo and
 * answers its listener within the same call, so every send has finished when the call returns.
 * takeSentTo reads and resets that log between steps.
 */
package de.solnotor.bpc.opensearch.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.PlainTextWebsocketMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.opensearch.core.action.ActionListener;

public class BpcConnectionsTest {

    private static final WebsocketMessage MESSAGE = new PlainTextWebsocketMessage("hello");

    /** Records the sockets a message goes to; its sends answer at once. */
    private final List<String> sentTo = Collections.synchronizedList(new ArrayList<>());

    private BpcConnections connections;

    private WebSocket socket(String id, boolean failing) {
        // Only getId and sendMessageAsync are overridden. A failing socket still records its id
        // before it reports the failure, so sentTo lists every attempted send, not only the
        // successful ones.
        return new WebSocket(null) {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public void sendMessageAsync(WebsocketMessage websocketMessage, ActionListener<Boolean> onComplete) {
                sentTo.add(id);
                if (failing) {
                    onComplete.onFailure(new Exception("send failed"));
                } else {
                    onComplete.onResponse(true);
                }
            }
        };
    }

    /**
     * ModelRoundTripTest imports this helper as well. It builds the DTO from a map with the three
     * keys serverUUID, masterServer and maintenanceModeEnabled.
     */
    static ServerStateInfoDTO state(String serverUUID, boolean master, boolean maintenance) {
        return new ServerStateInfoDTO(MapUtil.mapOf("serverUUID", serverUUID, "masterServer", master, "maintenanceModeEnabled", maintenance));
    }

    private List<String> takeSentTo() {
        // The log is sorted because the assertions compare lists while the sending order is not
        // tested. Clearing it lets the next step start from an empty log.
        List<String> result = new ArrayList<>(sentTo);
        Collections.sort(result);
        sentTo.clear();
        return result;
    }

    /**
     * ws-a: server s-a; ws-b: server s-b, its sends fail; ws-c: no server state yet;
     * ws-d: server s-d, connected to the other node (no socket here).
     */
    @Before
    public void connect() {
        connections = new BpcConnections();
        connections.addConnection("node-1", socket("ws-a", false)).setServerStateInfo(state("s-a", false, false));
        connections.addConnection("node-1", socket("ws-b", true)).setServerStateInfo(state("s-b", false, false));
        connections.addConnection("node-1", socket("ws-c", false));
        // Built from node and id alone, so it has no socket, and sends aimed at it record nothing.
        BpcConnection remote = new BpcConnection("node-2", "ws-d");
        remote.setServerStateInfo(state("s-d", false, false));
        connections.addOrUpdateConnection(remote);
    }

    @Test
    public void eachSendSelectsItsSockets() {
        int[] counts = new int[3];
        // The list excludes s-a. ws-b fails, ws-c has no state and succeeds, and ws-d has no
        // socket, so the target count n is 2, sent is 1 and failed is 1.
        connections.sendWebsocketMessage(MESSAGE, List.of("s-a"), n -> counts[0] = n, (sent, failed) -> {
            counts[1] = sent;
            counts[2] = failed;
        });
        assertEquals(List.of("ws-b", "ws-c"), takeSentTo());
        assertArrayEquals(new int[]{2, 1, 1}, counts);

        // A null exclusion list sends to every local socket, including ws-c, which has no state.
        connections.sendWebsocketMessage(MESSAGE, null);
        assertEquals(List.of("ws-a", "ws-b", "ws-c"), takeSentTo());

        // Sending by UUID uses only local sockets whose state matches. s-d lives on node-2, so
        // only ws-a is reached, and a null list reaches no one.
        connections.sendWebsocketMessageToServerUUIDs(MESSAGE, List.of("s-a", "s-d"));
        assertEquals(List.of("ws-a"), takeSentTo());
        connections.sendWebsocketMessageToServerUUIDs(MESSAGE, null);
        assertEquals(List.of(), takeSentTo());

        // A single UUID reaches its socket even when that socket's sends fail. A null message or
        // an empty UUID sends nothing.
        connections.sendWebsocketMessageToServerUUID(MESSAGE, "s-b");
        assertEquals(List.of("ws-b"), takeSentTo());
        connections.sendWebsocketMessageToServerUUID(null, "s-b");
        connections.sendWebsocketMessageToServerUUID(MESSAGE, "");
        assertEquals(List.of(), takeSentTo());
    }

    @Test
    public void nextMasterIsAServerNeitherMasterNorInMaintenance() {
        // A fresh instance keeps the fixture's servers out of the choice. ws-1 has no state, s-2
        // is already master and s-3 is in maintenance, so none qualifies until s-4 is added.
        BpcConnections candidates = new BpcConnections();
        assertNull(candidates.evaluateNextAvailableMasterServer());
        candidates.addConnection("node-1", socket("ws-1", false));
        candidates.addConnection("node-1", socket("ws-2", false)).setServerStateInfo(state("s-2", true, false));
        candidates.addConnection("node-1", socket("ws-3", false)).setServerStateInfo(state("s-3", false, true));
        assertNull(candidates.evaluateNextAvailableMasterServer());

        candidates.addConnection("node-1", socket("ws-4", false)).setServerStateInfo(state("s-4", false, false));
        assertEquals("s-4", candidates.evaluateNextAvailableMasterServer().getServerUUID());
    }

    @Test
    public void updateWithoutSocketKeepsTheLiveSocket() {
        WebSocket live = connections.getConnectionByWebsocketId("ws-a").getWebSocket();
        // the copy another node sends has no socket
        BpcConnection update = new BpcConnection("node-1", "ws-a");
        update.setServerStateInfo(state("s-a", false, true));

        // The update replaces the stored object (assertSame with update) but takes over the old
        // socket. The count stays at 4, so no duplicate entry appears.
        connections.addOrUpdateConnection(update);

        assertEquals(4, connections.getAll().size());
        assertSame(update, connections.getConnectionByWebsocketId("ws-a"));
        assertSame(live, update.getWebSocket());
        connections.sendWebsocketMessageToServerUUID(MESSAGE, "s-a");
        assertEquals(List.of("ws-a"), takeSentTo());
        // Three connections now carry a state, with s-a in maintenance, and two UUIDs are
        // expected.
        assertEquals(2, connections.getUUIDsOfServersThatCanBeUsedForReplication().size());
    }

    @Test
    public void broadcastsArrivingLateDoNotOverwriteOrBringBackAConnection() {
        BpcConnection current = connections.getConnectionByWebsocketId("ws-d");
        // The map form with a much earlier modifiedAt is ignored, so the current object stays in
        // place.
        connections.addOrUpdateConnection(new BpcConnection(MapUtil.mapOf("connectedNode", "node-2", "websocketId", "ws-d", "modifiedAt", "2000-01-01T00:00:00Z")));
        assertSame(current, connections.getConnectionByWebsocketId("ws-d"));

        assertTrue(connections.removeConnection(current));
        // After removal, a late copy of ws-d is not added back, so the lookup returns null.
        connections.addOrUpdateConnection(new BpcConnection("node-2", "ws-d"));
        assertNull(connections.getConnectionByWebsocketId("ws-d"));
    }
}
