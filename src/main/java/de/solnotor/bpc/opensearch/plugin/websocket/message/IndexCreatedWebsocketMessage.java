/*
 * An outgoing message of type index_created that carries the index name.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

public class IndexCreatedWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "index_created";

    public IndexCreatedWebsocketMessage(String index) {
        super(TYPE);
        field("index", index);
    }
}
