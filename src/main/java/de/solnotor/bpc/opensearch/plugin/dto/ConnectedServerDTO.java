/*
 * Describes one server connected through a node's websocket: the node, the websocket id, and the
 * state info and loaded modules the server has reported. Either report may be absent, so both are
 * kept as nullable nested DTOs and carried with presence markers on the stream. The map
 * constructor rebuilds the nested DTOs from raw JSON structures. toXContent nests their own JSON,
 * with the modules rendered as an array.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opensearch.core.common.Strings;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * A server connected to a node: the node, the websocket and what the server reported.
 */
public class ConnectedServerDTO implements OpenSearchPluginDTO {

    private final String connectedNode;
    private final String websocketId;
    private final ServerStateInfoDTO serverStateInfo;
    private final LoadedModulesDTO serverLoadedModules;

    public ConnectedServerDTO(String connectedNode, String websocketId, ServerStateInfoDTO serverStateInfo, LoadedModulesDTO serverLoadedModules) {
        this.connectedNode = connectedNode;
        this.websocketId = websocketId;
        this.serverStateInfo = serverStateInfo;
        this.serverLoadedModules = serverLoadedModules;
    }

    @SuppressWarnings("unchecked")
    public ConnectedServerDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("connectedNode", "websocketId", "serverStateInfo", "serverLoadedModules"));
        this.connectedNode = MapUtil.getValueAsString(map, "connectedNode", null);
        this.websocketId = MapUtil.getValueAsString(map, "websocketId", null);
        // The map is null-checked before get. Nested state info is built only when the value is a
        // JSON object, so any other type, such as a string, leaves the field null instead of
        // failing.
        Object stateInfo = map == null ? null : map.get("serverStateInfo");
        this.serverStateInfo = stateInfo instanceof Map ? new ServerStateInfoDTO((Map<String, Object>) stateInfo) : null;
        Object loadedModules = map == null ? null : map.get("serverLoadedModules");
        // Modules arrive as a JSON array, so a List is required here. LoadedModulesDTO then
        // rejects null elements with an IllegalArgumentException.
        this.serverLoadedModules = loadedModules instanceof List ? new LoadedModulesDTO((List<?>) loadedModules) : null;
    }

    public ConnectedServerDTO(StreamInput in) throws IOException {
        this.connectedNode = in.readOptionalString();
        this.websocketId = in.readOptionalString();
        // readOptionalWriteable reads the presence flag written by writeOptionalWriteable and only
        // then calls the nested stream constructor, so null reports round-trip. The read order
        // must match writeTo.
        this.serverStateInfo = in.readOptionalWriteable(ServerStateInfoDTO::new);
        this.serverLoadedModules = in.readOptionalWriteable(LoadedModulesDTO::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(connectedNode);
        out.writeOptionalString(websocketId);
        out.writeOptionalWriteable(serverStateInfo);
        out.writeOptionalWriteable(serverLoadedModules);
    }

    /**
     * A server that has not reported its state or modules yet shows null there.
     */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("connectedNode", connectedNode);
        builder.field("websocketId", websocketId);
        if (serverStateInfo != null) {
            // Delegates to the nested DTO's toXContent with the same params, nesting its object
            // under this key.
            builder.field("serverStateInfo", serverStateInfo, params);
        } else {
            builder.nullField("serverStateInfo");
        }
        if (serverLoadedModules != null) {
            // LoadedModulesDTO renders a bare array, so this key holds a JSON array of module
            // names.
            builder.field("serverLoadedModules", serverLoadedModules, params);
        } else {
            builder.nullField("serverLoadedModules");
        }
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
