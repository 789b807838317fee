/*
 * Parses a server's state report. After the type check, createFromMessage requires
 * "serverStateInfo" to be a JSON object and passes that map, unchanged, to the ServerStateInfoDTO
 * constructor.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;

import java.io.IOException;
import java.util.Map;

public class ServerStateInfoWebsocketMessage {

    public static final String TYPE = "server_state_info";

    private final ServerStateInfoDTO serverStateInfo;

    public ServerStateInfoWebsocketMessage(ServerStateInfoDTO serverStateInfo) {
        this.serverStateInfo = serverStateInfo;
    }

    public static boolean canBeCreatedFromMessage(String message) {
        return ReceivedMessages.hasType(message, TYPE);
    }

    public static ServerStateInfoWebsocketMessage createFromMessage(String message) throws IOException {
        Map<String, Object> map = ReceivedMessages.parse(message, TYPE);
        // A missing key, or one holding an array, string or number, throws
        // IllegalArgumentException before the DTO is built.
        return new ServerStateInfoWebsocketMessage(new ServerStateInfoDTO(ReceivedMessages.getObject(map, "serverStateInfo")));
    }

    public ServerStateInfoDTO getServerStateInfo() {
        return serverStateInfo;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{serverStateInfo=" + serverStateInfo + "}";
    }
}
