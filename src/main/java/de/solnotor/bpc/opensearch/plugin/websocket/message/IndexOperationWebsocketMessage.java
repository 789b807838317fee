/*
 * Builds the outgoing message for one index operation. The DTO is stored under "indexOperation"
 * and is turned into JSON, after the type, by the parent class.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;

public class IndexOperationWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "index_operation";

    public IndexOperationWebsocketMessage(IndexOperationDTO indexOperation) {
        super(TYPE);
        field("indexOperation", indexOperation);
    }
}
