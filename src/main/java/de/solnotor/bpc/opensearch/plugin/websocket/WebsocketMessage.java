package de.solnotor.bpc.opensearch.plugin.websocket;

/**
 * A message sent to a BPC server over its websocket.
 */
public interface WebsocketMessage {

    String getMessageToSend() throws WebsocketMessageException;
}
