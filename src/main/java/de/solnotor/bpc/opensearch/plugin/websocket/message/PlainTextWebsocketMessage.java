/*
 * Wraps a ready-made string as a WebsocketMessage. getMessageToSend returns the string exactly as
 * given, without JSON encoding or any check, and toString shows it inside braces.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;

/**
 * Sends the text as it is, e.g. a relayed broadcast.
 */
public class PlainTextWebsocketMessage implements WebsocketMessage {

    private final String message;

    public PlainTextWebsocketMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessageToSend() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{message=" + message + "}";
    }
}
