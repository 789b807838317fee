/*
 * Parses a server's list of loaded modules. createFromMessage requires "serverLoadedModules" to be
 * an array of strings, copies it into a new list and wraps that list in a LoadedModulesDTO.
 * canBeCreatedFromMessage only checks the type.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;

import java.io.IOException;
import java.util.Map;

public class ServerLoadedModulesWebsocketMessage {

    public static final String TYPE = "server_loaded_modules";

    private final LoadedModulesDTO serverLoadedModules;

    public ServerLoadedModulesWebsocketMessage(LoadedModulesDTO serverLoadedModules) {
        this.serverLoadedModules = serverLoadedModules;
    }

    public static boolean canBeCreatedFromMessage(String message) {
        return ReceivedMessages.hasType(message, TYPE);
    }

    public static ServerLoadedModulesWebsocketMessage createFromMessage(String message) throws IOException {
        Map<String, Object> map = ReceivedMessages.parse(message, TYPE);
        // An empty array is accepted and gives an empty list. [1] or ["a", null] is rejected with
        // "must be an array of strings".
        return new ServerLoadedModulesWebsocketMessage(new LoadedModulesDTO(ReceivedMessages.getStringList(map, "serverLoadedModules")));
    }

    public LoadedModulesDTO getServerLoadedModules() {
        return serverLoadedModules;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{serverLoadedModules=" + serverLoadedModules + "}";
    }
}
