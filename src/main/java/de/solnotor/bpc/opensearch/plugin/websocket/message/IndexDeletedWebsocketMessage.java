/*
 * Builds the outgoing message that reports a deleted index, with the index name as its only field,
 * stored under "index".
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

public class IndexDeletedWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "index_deleted";

    public IndexDeletedWebsocketMessage(String index) {
        super(TYPE);
        field("index", index);
    }
}
