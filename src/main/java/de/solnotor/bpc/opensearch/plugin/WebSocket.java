/*
 * Serves the "/_bpc" WebSocket endpoint and passes each connection's traffic to the shared
 * Manager. When a connection opens, onOpen stores the session and registers the endpoint with the
 * Manager. Each incoming text message is checked against a fixed list of message types. The first
 * type that accepts it is parsed and handed to the matching Manager method, and text that no type
 * accepts is wrapped as a broadcast-to-all message. Outgoing messages go through sendMessageAsync,
 * which reports the outcome through an ActionListener. The session field is the state shared by
 * these callbacks: it is set on open, cleared on close, and read by getId and sendMessageAsync.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;

/**
 * The custom configurator is required because the endpoint has no no-argument constructor, which
 * the default configurator would need in order to instantiate it.
 */
@ServerEndpoint(value = "/_bpc", configurator = WebSocketEndpointConfigurator.class)
public class WebSocket {

    private static final Logger LOG = Loggers.getLogger(WebSocket.class, "os-bpc-plugin");

    /**
     * Receives every parsed message and tracks connections by the websocket id that getId returns.
     */
    private final Manager manager;

    /**
     * Null before onOpen and after onClose, so every reader must handle a missing session.
     */
    private Session session;

    public WebSocket(Manager manager) {
        this.manager = manager;
    }

    /**
     * The session must be stored before registering, because once registered the Manager can call
     * getId or sendMessageAsync on this instance.
     */
    @OnOpen
    public void onOpen(Session session) {
        LOG.info("onOpen " + session.getId());
        this.session = session;

        manager.registerWebSocket(this);
    }

    /**
     * Unregistering happens before the session is cleared, because getId reads the session;
     * clearing it first would unregister with a null id.
     */
    @OnClose
    public void onClose(CloseReason reason) {
        LOG.info("onClose " + reason);

        manager.unregisterWebSocket(getId());

        this.session = null;
    }

    /**
     * Only logs the error; the null check covers errors that arrive before onOpen or after
     * onClose.
     */
    @OnError
    public void onError(Throwable t) {
        LOG.error("onError " + (session == null ? null : session.getId()), t);
    }

    /**
     * Dispatches on the first message type whose canBeCreatedFromMessage accepts the text, so the
     * order of the checks decides which type wins when several would match. Each branch catches
     * every exception from parsing or processing, logs it and returns, so a failed message never
     * reaches the container and never falls through to a later branch.
     */
    @OnMessage
    public void onMessage(String message) {
        LOG.debug("onMessage " + message);

        // Null and whitespace-only messages are dropped without logging an error; for example "
        // " trims to length 0.
        if (message == null || message.trim().length() <= 0)
            return;

        // Read once so that every branch uses the same id; it can be null if the session is
        // already gone.
        final String websocketId = getId();

        // Server state and loaded-module messages carry the sender's websocket id, so the Manager
        // can attach them to that connection.
        if (ServerStateInfoWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final ServerStateInfoWebsocketMessage serverStateInfoWebsocketMessage = ServerStateInfoWebsocketMessage.createFromMessage(message);
                manager.processReceivedServerStateInfoWebsocketMessage(websocketId, serverStateInfoWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + ServerStateInfoWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }
        if (ServerLoadedModulesWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final ServerLoadedModulesWebsocketMessage serverLoadedModulesWebsocketMessage = ServerLoadedModulesWebsocketMessage.createFromMessage(message);
                manager.processReceivedServerLoadedModulesWebsocketMessage(websocketId, serverLoadedModulesWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + ServerLoadedModulesWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }

        // Replication stats and backup info responses are passed on without the sender's id.
        if (ReplicationJobStatsResponseWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final ReplicationJobStatsResponseWebsocketMessage replicationJobStatsResponseWebsocketMessage = ReplicationJobStatsResponseWebsocketMessage.createFromMessage(message);
                manager.processReceivedReplicationJobStatsResponseWebsocketMessage(replicationJobStatsResponseWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + ReplicationJobStatsResponseWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }

        // The stop, start, forced-start and restart acknowledgements all go to the same generic
        // processReceivedWebsocketMessage.
        if (ReplicationJobStopAcknowledgementWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final ReplicationJobStopAcknowledgementWebsocketMessage acknowledgementWebsocketMessage = ReplicationJobStopAcknowledgementWebsocketMessage.createFromMessage(message);
                manager.processReceivedWebsocketMessage(acknowledgementWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + ReplicationJobStopAcknowledgementWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }

        if (ReplicationJobStartAcknowledgementWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final ReplicationJobStartAcknowledgementWebsocketMessage acknowledgementWebsocketMessage = ReplicationJobStartAcknowledgementWebsocketMessage.createFromMessage(message);
                manager.processReceivedWebsocketMessage(acknowledgementWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + ReplicationJobStartAcknowledgementWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }

        if (ReplicationJobForcedStartAcknowledgementWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final ReplicationJobForcedStartAcknowledgementWebsocketMessage acknowledgementWebsocketMessage = ReplicationJobForcedStartAcknowledgementWebsocketMessage.createFromMessage(message);
                manager.processReceivedWebsocketMessage(acknowledgementWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + ReplicationJobForcedStartAcknowledgementWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }

        if (ReplicationJobRestartAcknowledgementWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final ReplicationJobRestartAcknowledgementWebsocketMessage acknowledgementWebsocketMessage = ReplicationJobRestartAcknowledgementWebsocketMessage.createFromMessage(message);
                manager.processReceivedWebsocketMessage(acknowledgementWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + ReplicationJobRestartAcknowledgementWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }

        if (BackupJobInfosResponseWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final BackupJobInfosResponseWebsocketMessage backupJobInfosResponseWebsocketMessage = BackupJobInfosResponseWebsocketMessage.createFromMessage(message);
                manager.processReceivedBackupJobInfosResponseWebsocketMessage(backupJobInfosResponseWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + BackupJobInfosResponseWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }

        // Each broadcast kind also resolves the sender's server UUID from the Manager's
        // connections; a failed lookup is logged by the same catch.
        if (BroadcastToAllWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final BroadcastToAllWebsocketMessage broadcastToAllWebsocketMessage = BroadcastToAllWebsocketMessage.createFromMessage(message);
                String serverUUID = manager.getConnections().getServerUUIDForWebsocketId(websocketId);
                manager.processReceivedBroadcastToAllWebsocketMessage(websocketId, serverUUID, broadcastToAllWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + BroadcastToAllWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }

        if (BroadcastToAllExceptSenderWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final BroadcastToAllExceptSenderWebsocketMessage broadcastToAllExceptSenderWebsocketMessage = BroadcastToAllExceptSenderWebsocketMessage.createFromMessage(message);
                String serverUUID = manager.getConnections().getServerUUIDForWebsocketId(websocketId);
                manager.processReceivedBroadcastToAllExceptSenderWebsocketMessage(websocketId, serverUUID, broadcastToAllExceptSenderWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + BroadcastToAllExceptSenderWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }

        if (BroadcastToWebsocketMessage.canBeCreatedFromMessage(message)) {
            try {
                final BroadcastToWebsocketMessage broadcastToWebsocketMessage = BroadcastToWebsocketMessage.createFromMessage(message);
                String serverUUID = manager.getConnections().getServerUUIDForWebsocketId(websocketId);
                manager.processReceivedBroadcastToWebsocketMessage(websocketId, serverUUID, broadcastToWebsocketMessage);
            } catch (Exception ex) {
                LOG.error("Failed to process a received '" + BroadcastToWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
            }

            return;
        }

        // Fallback for any non-blank text that matched no known type: it is wrapped through the
        // BroadcastToAllWebsocketMessage constructor instead of createFromMessage and broadcast
        // like an explicit broadcast-to-all.
        try {
            final BroadcastToAllWebsocketMessage broadcastToAllWebsocketMessage = new BroadcastToAllWebsocketMessage(message);
            String serverUUID = manager.getConnections().getServerUUIDForWebsocketId(websocketId);
            manager.processReceivedBroadcastToAllWebsocketMessage(websocketId, serverUUID, broadcastToAllWebsocketMessage);
        } catch (Exception ex) {
            LOG.error("Failed to process a received kind of '" + BroadcastToAllWebsocketMessage.class.getSimpleName() + "' websocket message.", ex);
        }

    }

    /**
     * Returns null when no session is open.
     */
    public String getId() {
        // Read once: onClose may clear the field on another thread.
        final Session session = this.session;
        return session == null ? null : session.getId();
    }

    /**
     * Reports the result only through onComplete. A null message, an empty text, a missing session
     * and a WebsocketMessageException each end in onFailure, and the send result ends in
     * onResponse or onFailure. Any other exception thrown here propagates to the caller and the
     * listener is not called.
     */
    public void sendMessageAsync(WebsocketMessage websocketMessage, ActionListener<Boolean> onComplete) {
        if (websocketMessage == null) {
            onComplete.onFailure(new Exception("A WebsocketMessage object must be given."));
            return;
        }

        try {
            // May throw WebsocketMessageException, which the catch below hands to onFailure.
            final String message = websocketMessage.getMessageToSend();
            if (StringUtil.isNullOrEmpty(message)) {
                onComplete.onFailure(new Exception("Websocket message to send is null or empty."));
                return;
            }

            // Read once: onClose may clear the field on another thread.
            final Session session = this.session;
            if (session == null) {
                onComplete.onFailure(new Exception("Websocket session is missing."));
                return;
            }

            // sendText returns at once, and the handler runs later when the container finishes the
            // send, so onComplete may be called on a different thread.
            session.getAsyncRemote().sendText(message, new SendHandler() {
                @Override
                public void onResult(SendResult result) {
                    // A null result is counted as success.
                    if (result == null || result.isOK()) {
                        onComplete.onResponse(true);
                        return;
                    }

                    // The send's own exception is kept as the cause.
                    onComplete.onFailure(new Exception("Sending websocket message asynchronously failed.", result.getException()));
                }
            });

        } catch (WebsocketMessageException ex) {
            onComplete.onFailure(ex);
        }

    }

}
