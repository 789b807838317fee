/*
 * Keeps the set of BPC connections known to this node, guarded by one lock, and lets callers look
 * them up by websocket id, server UUID or node name. Cluster copies enter in one of two ways:
 * addOrUpdateConnection takes one entry at a time, using modification times and a set of removed
 * ids so that late broadcasts are ignored, and processBpcConnectionsSetting replaces the whole
 * set. The live WebSocket already held for an id is carried over to the new entry. The set can be
 * serialized through StreamInput/StreamOutput and through XContent. Messages are sent over the
 * held sockets, either to chosen server UUIDs or to all sockets except some UUIDs, and the caller
 * blocks until the sends finish or time out.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;

/**
 * Every mutation and every read of the set runs under CONNECTIONS_LOCK, and each mutation stamps
 * lastUpdated with the current wall-clock time.
 */
public class BpcConnections implements OpenSearchPluginDTO {

    private static final Logger LOG = Loggers.getLogger(BpcConnections.class, "os-bpc-plugin");

    /**
     * Marks a lastUpdated that was never stamped, for example a map that has no "lastUpdated" key.
     */
    public static final long LAST_UPDATED_NOT_INITIALIZED = -1;

    /**
     * Membership depends on BpcConnection's equals/hashCode, so lookups by id scan the set rather
     * than rely on contains.
     */
    private final Set<BpcConnection> connections = new HashSet<>();
    /**
     * Websocket ids of removed connections. An added or updated broadcast that arrives after the
     * removed one must not bring the connection back.
     */
    private final Set<String> removedWebsocketIds = new HashSet<>();
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis() at the last change.
     */
    private long lastUpdated = LAST_UPDATED_NOT_INITIALIZED;

    /**
     * The lock is static, so all instances share it and block each other, not only callers working
     * on the same instance.
     */
    private static final Object CONNECTIONS_LOCK = new Object();

    public BpcConnections() {
        // nothing to do
    }

    public BpcConnections(Map<String, Object> map) {
        this();

        // Passes the only accepted keys, "entries" and "lastUpdated", to MapUtil, which checks the
        // map against them.
        checkForWellKnownKeys(map);
        connections.addAll(MapUtil.getArrayValueAsListOfObjects(map, "entries", BpcConnection.class));
        // LAST_UPDATED_NOT_INITIALIZED is passed as the fallback for a missing value.
        lastUpdated = MapUtil.getValueAsLong(map, "lastUpdated", LAST_UPDATED_NOT_INITIALIZED);
    }

    private void checkForWellKnownKeys(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of(
                "entries",
                "lastUpdated"
        ));
    }

    /**
     * Must read in the same order that writeTo writes: first the connection set, then the long.
     */
    public BpcConnections(StreamInput in) throws IOException {
        this();

        // removedWebsocketIds is neither read here nor written by writeTo, so a copy received over
        // the stream starts with none.
        connections.addAll(in.readSet(BpcConnection::new));
        lastUpdated = in.readLong();
    }

    public void writeTo(StreamOutput out) throws IOException {
        // The lock keeps the written collection and timestamp consistent with each other while
        // another thread mutates the set.
        synchronized (CONNECTIONS_LOCK) {
            out.writeCollection(connections);
            out.writeLong(lastUpdated);
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        synchronized (CONNECTIONS_LOCK) {
            builder.startObject();
            {
                builder.field("lastUpdated", lastUpdated);

                builder.startArray("entries");
                for (BpcConnection connection : connections) {
                    connection.toXContent(builder, params);
                }
                builder.endArray();
            }
            builder.endObject();
        }
        return builder;
    }

    public static BpcConnections fromXContent(XContentParser parser) throws IOException {
        // Reads the whole object into a map and hands it to the map constructor, which also checks
        // the keys.
        return new BpcConnections(parser.map());
    }

    public long getLastUpdated() {
        // Read without the lock, so it may briefly lag behind a concurrent mutation.
        return lastUpdated;
    }

    public boolean hasEntries() {
        synchronized (CONNECTIONS_LOCK) {
            return !connections.isEmpty();
        }
    }

    public Set<BpcConnection> getAll() {
        synchronized (CONNECTIONS_LOCK) {
            // Returns a shallow copy, so callers can iterate without the lock; the BpcConnection
            // objects are still the shared ones.
            return new HashSet<>(connections);
        }
    }

    /**
     * Unlike addOrUpdateConnection, this neither looks at removedWebsocketIds nor replaces an
     * entry with the same websocket id.
     */
    public BpcConnection addConnection(String nodeName, WebSocket webSocket) {
        LOG.debug("addConnection nodeName=" + nodeName + ", webSocket=" + webSocket);

        synchronized (CONNECTIONS_LOCK) {
            final BpcConnection newConnection = new BpcConnection(nodeName, webSocket);
            connections.add(newConnection);

            _keepNowAsLastUpdated();

            return newConnection;
        }
    }

    /**
     * Replaces any stored entry with the same websocket id (unless the stored one is newer), or adds
     * the connection if none exists.
     * If the incoming connection has no WebSocket, it takes over the stored one so the live socket
     * is kept.
     */
    public void addOrUpdateConnection(BpcConnection connection) {
        LOG.debug("addOrUpdateConnection connection=" + connection);

        if(connection == null) {
            return;
        }

        synchronized (CONNECTIONS_LOCK) {
            BpcConnection existingConnection = _getConnectionByWebsocketId(connection.getWebsocketId());
            // The added, updated and removed broadcasts of one connection may arrive in any order.
            if(removedWebsocketIds.contains(connection.getWebsocketId()) ||
                existingConnection != null && connection.getModifiedAtInUtc().isBefore(existingConnection.getModifiedAtInUtc())) {
                return;
            }
            // An incoming entry without a socket takes over the live socket from the entry it
            // replaces, so later sends still reach that peer.
            if(existingConnection != null && connection.getWebSocket() == null) {
                WebSocket existingWebSocket = existingConnection.getWebSocket();
                if(existingWebSocket != null) {
                    connection.setWebSocket(existingWebSocket);
                }
            }

            // Removing before adding matters because HashSet.add keeps an existing equal element.
            // Without the removal, the new object might never be stored.
            if(existingConnection != null) {
                connections.remove(existingConnection);
            }
            connections.add(connection);

            _keepNowAsLastUpdated();
        }
    }

    public boolean removeConnection(BpcConnection connection) {
        LOG.debug("removeConnection connection=" + connection);

        if(connection == null) {
            return false;
        }

        synchronized (CONNECTIONS_LOCK) {
            // The id is recorded even when no entry exists yet, so an add that arrives later for
            // this id is rejected by addOrUpdateConnection.
            removedWebsocketIds.add(connection.getWebsocketId());
            BpcConnection existingConnection = _getConnectionByWebsocketId(connection.getWebsocketId());
            if(existingConnection != null) {
                // Removes the stored instance found by id, which may be a different object from
                // the argument.
                boolean removed = connections.remove(existingConnection);

                if(removed) {
                    // lastUpdated changes only when something was actually removed. A miss returns
                    // false and leaves the timestamp unchanged.
                    _keepNowAsLastUpdated();
                }

                return removed;
            }
        }

        return false;
    }

    private void _keepNowAsLastUpdated() {
        // Callers hold CONNECTIONS_LOCK, so the stamp is written together with the change it
        // describes.
        lastUpdated = System.currentTimeMillis();
    }

    /**
     * Replaces the whole set with the given one. Entries missing from it are dropped, and an empty
     * set clears everything. removedWebsocketIds is not consulted.
     */
    public void processBpcConnectionsSetting(Set<BpcConnection> bpcConnections) {
        LOG.debug("processBpcConnectionsSetting bpcConnections=...");

        if(bpcConnections == null) {
            return;
        }

        synchronized (CONNECTIONS_LOCK) {
            // Collects the live sockets before the clear below discards the entries that hold
            // them.
            Map<String, WebSocket> currentWebsocketConnections = new HashMap<>();
            for(BpcConnection connection : connections) {
                WebSocket webSocket = connection.getWebSocket();
                if(webSocket != null) {
                    currentWebsocketConnections.put(
                            webSocket.getId(),
                            webSocket
                    );
                }
            }

            for(BpcConnection connection : bpcConnections) {
                // Example: if the current entries hold sockets "a" and "c" and the new set has ids
                // "a" and "b", then "a" gets the live socket, "b" keeps whatever it came with, and
                // "c"'s socket is no longer referenced here.
                if(currentWebsocketConnections.containsKey(connection.getWebsocketId())) {
                    connection.setWebSocket(currentWebsocketConnections.get(connection.getWebsocketId()));
                }
            }

            connections.clear();
            connections.addAll(bpcConnections);

            _keepNowAsLastUpdated();
        }
    }

    public List<BpcConnection> getConnectionsByOpenSearchNodeNames(Set<String> nodeNames) {
        LOG.debug("getConnectionsByOpenSearchNodeNames nodeNames=" + nodeNames);

        synchronized (CONNECTIONS_LOCK) {
            List<BpcConnection> result = new ArrayList<>();

            // A null or empty name set yields an empty list rather than every connection.
            if(nodeNames != null && !nodeNames.isEmpty()) {
                for(BpcConnection connection : connections) {
                    if(nodeNames.contains(connection.getConnectedNode())) {
                        result.add(connection);
                    }
                }
            }

            return result;
        }
    }

    public BpcConnection getConnectionByWebsocketId(String websocketId) {
        LOG.debug("getConnectionByWebsocketId websocketId=" + websocketId);

        synchronized (CONNECTIONS_LOCK) {
            return _getConnectionByWebsocketId(websocketId);
        }
    }

    /**
     * The caller must already hold CONNECTIONS_LOCK. This is a linear scan that returns the first
     * match, and it returns null for a null or empty id.
     */
    private BpcConnection _getConnectionByWebsocketId(String websocketId) {
        LOG.debug("_getConnectionByWebsocketId websocketId=" + websocketId);

        if(!StringUtil.isNullOrEmpty(websocketId)) {
            for(BpcConnection connection : connections) {
                if(connection.getWebsocketId().equals(websocketId)) {
                    return connection;
                }
            }
        }

        return null;
    }

    public BpcConnection getConnectionByServerUUID(String serverUUID) {
        LOG.debug("getConnectionByServerUUID serverUUID=" + serverUUID);

        synchronized (CONNECTIONS_LOCK) {
            return _getConnectionByServerUUID(serverUUID);
        }
    }

    private BpcConnection _getConnectionByServerUUID(String serverUUID) {
        LOG.debug("_getConnectionByServerUUID serverUUID=" + serverUUID);

        // A null or empty UUID finds nothing. Connections without server state info are skipped.
        if(!StringUtil.isNullOrEmpty(serverUUID)) {
            for(BpcConnection connection : connections) {
                ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
                if(serverStateInfo != null) {
                    // If several connections report the same UUID, which one is returned depends
                    // on HashSet iteration order.
                    if(serverStateInfo.getServerUUID().equals(serverUUID)) {
                        return connection;
                    }
                }
            }
        }

        return null;
    }

    public String getServerUUIDForWebsocketId(String webSocketId) {
        LOG.debug("getServerUUIDForWebsocketId websocketId=" + webSocketId);

        synchronized (CONNECTIONS_LOCK) {
            // Resolves the id to its connection, then returns the UUID only if that connection has
            // state info. Otherwise it returns null.
            final BpcConnection foundBpcConnection = _getConnectionByWebsocketId(webSocketId);
            if(foundBpcConnection != null) {
                ServerStateInfoDTO serverStateInfo = foundBpcConnection.getServerStateInfo();
                if(serverStateInfo != null) {
                    return serverStateInfo.getServerUUID();
                }
            }

            return null;
        }
    }

    public ServerStateInfoDTO getServerStateInfoByServerUUID(String serverUUID) {
        LOG.debug("getServerStateInfoByServerUUID serverUUID=" + serverUUID);

        synchronized (CONNECTIONS_LOCK) {
            // The state info comes from the first connection whose UUID matches, under the same
            // rules as getConnectionByServerUUID.
            final BpcConnection foundBpcConnection = _getConnectionByServerUUID(serverUUID);
            if (foundBpcConnection != null) {
                return foundBpcConnection.getServerStateInfo();
            }

            return null;
        }
    }

    public Set<String> getUUIDsOfServers() {
        LOG.debug("getUUIDsOfServers");

        synchronized (CONNECTIONS_LOCK) {
            // Returns a new set, so duplicates across connections collapse and connections without
            // state info add nothing.
            Set<String> serverUUIDs = new HashSet<>();
            for(BpcConnection connection : connections) {
                ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
                if(serverStateInfo != null) {
                    serverUUIDs.add(serverStateInfo.getServerUUID());
                }
            }

            return serverUUIDs;
        }
    }

    public Set<String> getUUIDsOfServersThatCanBeUsedForReplication() {
        LOG.debug("getUUIDsOfServersThatCanBeUsedForReplication");

        synchronized (CONNECTIONS_LOCK) {
            Set<String> serverUUIDs = new HashSet<>();
            for(BpcConnection connection : connections) {
                ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
                if(serverStateInfo != null) {
                    // Only servers whose state info reports canBeUsedForReplication are included.
                    // The result may be empty.
                    if(serverStateInfo.canBeUsedForReplication()) {
                        serverUUIDs.add(serverStateInfo.getServerUUID());
                    }
                }
            }

            return serverUUIDs;
        }
    }

    public ServerStateInfoDTO evaluateNextAvailableMasterServer() {
        LOG.debug("evaluateNextAvailableMasterServer");

        synchronized (CONNECTIONS_LOCK) {
            // Returns the first connected server that has state info, is not in maintenance mode
            // and is not already master. Which candidate wins depends on HashSet iteration order,
            // and the result is null if none qualifies.
            for(BpcConnection connection : connections) {
                ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
                if(serverStateInfo != null && !serverStateInfo.isMaintenanceModeEnabled()) {
                    if(!serverStateInfo.isMasterServer()) {
                        return serverStateInfo;
                    }
                }
            }

            return null;
        }
    }

    public void sendWebsocketMessage(WebsocketMessage websocketMessage, List<String> serverUUIDsToIgnore) {
        LOG.debug("sendWebsocketMessage websocketMessage=" + websocketMessage + ", serverUUIDsToIgnore=" + serverUUIDsToIgnore);

        // Broadcasts without pre or post callbacks. A null ignore list sends to every held socket.
        sendWebsocketMessage(websocketMessage, serverUUIDsToIgnore, null, null);
    }

    /**
     * The caller must hold the lock. Example: ignoring ["u1"] with A(u1, socket), B(u2, socket),
     * C(no state info, socket) and D(u3, no socket) yields the sockets of B and C. A connection
     * without state info is never filtered out.
     */
    private List<WebSocket> _collectRelatedWebSocketsForServerUUIDsToIgnore(List<String> serverUUIDsToIgnore) {
        LOG.debug("_collectRelatedWebSocketsForServerUUIDsToIgnore serverUUIDsToIgnore=" + serverUUIDsToIgnore);

        List<WebSocket> relatedWebSockets = new ArrayList<>();
        for(BpcConnection connection : connections) {
            boolean webSocketCanBeUsed = false;

            if(serverUUIDsToIgnore == null) {
                webSocketCanBeUsed = true;
            } else {
                ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
                if(serverStateInfo == null) {
                    webSocketCanBeUsed = true;
                } else {
                    if(!serverUUIDsToIgnore.contains(serverStateInfo.getServerUUID())) {
                        webSocketCanBeUsed = true;
                    }
                }
            }

            if(webSocketCanBeUsed) {
                WebSocket webSocket = connection.getWebSocket();
                if(webSocket != null) {
                    relatedWebSockets.add(webSocket);
                }
            }
        }

        return relatedWebSockets;
    }

    public void sendWebsocketMessage(WebsocketMessage websocketMessage, List<String> serverUUIDsToIgnore, PreSendWebsocketMessagesCallback preSendWebsocketMessagesCallback, PostSendWebsocketMessagesCallback postSendWebsocketMessagesCallback) {
        LOG.debug("sendWebsocketMessage websocketMessage=" + websocketMessage + ", serverUUIDsToIgnore=" + serverUUIDsToIgnore + ", preSendWebsocketMessagesCallback=" + preSendWebsocketMessagesCallback + ", postSendWebsocketMessagesCallback=" + postSendWebsocketMessagesCallback);

        // The lock is held for the whole send, including the wait of up to 60 seconds, so every
        // other method that uses the lock waits meanwhile.
        synchronized (CONNECTIONS_LOCK) {
            List<WebSocket> relatedWebSockets = _collectRelatedWebSocketsForServerUUIDsToIgnore(serverUUIDsToIgnore);
            sendWebsocketMessage(relatedWebSockets, websocketMessage, preSendWebsocketMessagesCallback, postSendWebsocketMessagesCallback);
        }
    }

    public void sendWebsocketMessageToServerUUIDs(WebsocketMessage websocketMessage, List<String> serverUUIDs) {
        LOG.debug("sendWebsocketMessageToServerUUIDs websocketMessage=" + websocketMessage + ", serverUUIDs=" + serverUUIDs);

        sendWebsocketMessageToServerUUIDs(websocketMessage, serverUUIDs, null, null);
    }

    /**
     * The opposite default from the ignore variant: a null list, or a connection without state
     * info, selects nothing. Only connections whose UUID is listed and that hold a socket are
     * used.
     */
    private List<WebSocket> _collectRelatedWebSocketsForServerUUIDs(List<String> serverUUIDs) {
        LOG.debug("_collectRelatedWebSocketsForServerUUIDs serverUUIDs=" + serverUUIDs);

        List<WebSocket> relatedWebSockets = new ArrayList<>();
        for(BpcConnection connection : connections) {
            boolean webSocketCanBeUsed = false;

            if(serverUUIDs != null) {
                ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
                if (serverStateInfo != null) {
                    if (serverUUIDs.contains(serverStateInfo.getServerUUID())) {
                        webSocketCanBeUsed = true;
                    }
                }
            }

            if(webSocketCanBeUsed) {
                WebSocket webSocket = connection.getWebSocket();
                if(webSocket != null) {
                    relatedWebSockets.add(webSocket);
                }
            }
        }

        return relatedWebSockets;
    }

    public void sendWebsocketMessageToServerUUIDs(WebsocketMessage websocketMessage, List<String> serverUUIDs, PreSendWebsocketMessagesCallback preSendWebsocketMessagesCallback, PostSendWebsocketMessagesCallback postSendWebsocketMessagesCallback) {
        LOG.debug("sendWebsocketMessageToServerUUIDs websocketMessage=" + websocketMessage + ", serverUUIDs=" + serverUUIDs + ", preSendWebsocketMessagesCallback=" + preSendWebsocketMessagesCallback + ", postSendWebsocketMessagesCallback=" + postSendWebsocketMessagesCallback);

        synchronized (CONNECTIONS_LOCK) {
            List<WebSocket> relatedWebSockets = _collectRelatedWebSocketsForServerUUIDs(serverUUIDs);
            sendWebsocketMessage(relatedWebSockets, websocketMessage, preSendWebsocketMessagesCallback, postSendWebsocketMessagesCallback);
        }
    }

    public void sendWebsocketMessageToServerUUID(WebsocketMessage websocketMessage, String serverUUID) {
        LOG.debug("sendWebsocketMessageToServerUUID websocketMessage=" + websocketMessage + ", serverUUID=" + serverUUID);

        // A null message or a null or empty UUID returns without sending and without calling any
        // callback.
        if(websocketMessage == null || StringUtil.isNullOrEmpty(serverUUID)) {
            return;
        }

        sendWebsocketMessageToServerUUIDs(websocketMessage, Collections.singletonList(serverUUID));
    }

    /**
     * Runs inside CONNECTIONS_LOCK, which both public callers hold. The socket list is already
     * filtered and contains no nulls.
     */
    private void sendWebsocketMessage(List<WebSocket> relatedWebSockets, WebsocketMessage websocketMessage, PreSendWebsocketMessagesCallback preSendWebsocketMessagesCallback, PostSendWebsocketMessagesCallback postSendWebsocketMessagesCallback) {
        LOG.debug("sendWebsocketMessage relatedWebSockets=..., websocketMessage=" + websocketMessage + ", preSendWebsocketMessagesCallback=" + preSendWebsocketMessagesCallback + ", postSendWebsocketMessagesCallback=" + postSendWebsocketMessagesCallback);

        if(preSendWebsocketMessagesCallback != null) {
            // Called before any send, with the planned number of recipients, which may be zero.
            preSendWebsocketMessagesCallback.goingToSendNumberOfWebsocketMessages(relatedWebSockets.size());
        }

        LOG.debug("Must send the message " + websocketMessage + " to " + relatedWebSockets.size() + " websocket recipients.");

        // One count per recipient. With zero sockets the latch starts at zero, await returns at
        // once, and the post callback receives (0, 0).
        CountDownLatch numberOfSentWebsocketMessagesLatch = new CountDownLatch(relatedWebSockets.size());
        WebsocketMessagesSentStatus status = new WebsocketMessagesSentStatus();

        for(WebSocket relatedWebSocket : relatedWebSockets) {
            // Each callback records its outcome and counts down once, so the latch reaches zero
            // when every socket has answered.
            relatedWebSocket.sendMessageAsync(websocketMessage, new ActionListener<Boolean>() {
                @Override
                public void onResponse(Boolean aBoolean) {
                    status.increaseSuccessfullySent();
                    numberOfSentWebsocketMessagesLatch.countDown();
                }

                @Override
                public void onFailure(Exception ex) {
                    // A failed send is logged and counted, but it does not stop the sends to the
                    // remaining sockets.
                    LOG.error("Failed to send websocket message: " + websocketMessage, ex);
                    status.increaseFailedToSent();
                    numberOfSentWebsocketMessagesLatch.countDown();
                }
            });
        }

        try {
            // The return value is not checked. After 60 seconds, or after an interrupt (logged, and
            // the thread's interrupt flag set again), the post callback still runs with whatever
            // counts exist at that moment. For example, 3 sockets with 1 failure give (2, 1) if all
            // three answered in time.
            numberOfSentWebsocketMessagesLatch.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            LOG.error("Failed to wait for all sent websocket messages.", ex);
            Thread.currentThread().interrupt();
        }

        // The two counts may add up to fewer than the number of sockets when the wait ended early.
        if(postSendWebsocketMessagesCallback != null) {
            postSendWebsocketMessagesCallback.websocketMessagesSent(status.getSuccessfullySent(), status.getFailedToSent());
        }
    }

    /**
     * Receives the number of sockets a message is about to be sent to, before any of them is used.
     */
    @FunctionalInterface
    public interface PreSendWebsocketMessagesCallback {

        void goingToSendNumberOfWebsocketMessages(int numberOfWebsocketMessages);
    }

    /**
     * Receives the success and failure counts once the wait for the sends has ended.
     */
    @FunctionalInterface
    public interface PostSendWebsocketMessagesCallback {

        void websocketMessagesSent(int successfullySent, int failedToSent);
    }

    /**
     * The counters are synchronized because the listeners may run on threads other than the one
     * that reads the totals after the wait.
     */
    private static class WebsocketMessagesSentStatus {
        private int successfullySent = 0;
        private int failedToSent = 0;


        public synchronized void increaseSuccessfullySent() {
            successfullySent++;
        }

        public synchronized int getSuccessfullySent() {
            return successfullySent;
        }

        public synchronized void increaseFailedToSent() {
            failedToSent++;
        }

        public synchronized int getFailedToSent() {
            return failedToSent;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BpcConnections that = (BpcConnections) o;
        return lastUpdated == that.lastUpdated && Objects.equals(connections, that.connections);
    }

    @Override
    public int hashCode() {
        // The hash changes whenever the set or lastUpdated changes, so an instance must not be
        // mutated while it is a key in a hash-based collection.
        return Objects.hash(connections, lastUpdated);
    }

    @Override
    public String toString() {
        // Reads the set without the lock.
        return "BpcConnections{" +
                "connections=" + connections +
                ", lastUpdated=" + lastUpdated +
                '}';
    }
}
