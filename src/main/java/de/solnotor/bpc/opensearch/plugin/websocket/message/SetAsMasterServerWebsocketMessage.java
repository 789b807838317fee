/*
 * Builds the outgoing message that names one server by its serverUUID, the only field after the
 * type.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

public class SetAsMasterServerWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "set_as_master_server";

    public SetAsMasterServerWebsocketMessage(String serverUUID) {
        super(TYPE);
        field("serverUUID", serverUUID);
    }
}
