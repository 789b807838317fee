/*
 * A checked exception that keeps both a message and its cause.
 */
package de.solnotor.bpc.opensearch.plugin.websocket;

public class WebsocketMessageException extends Exception {

    public WebsocketMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
