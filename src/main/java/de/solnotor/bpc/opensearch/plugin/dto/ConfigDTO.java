/*
 * Describes this node's plugin configuration: the websocket port, the plugin name and the plugin
 * version. It is created from values directly, from a parsed JSON map, or from a node stream. It
 * is rendered as a JSON object with the three keys.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.opensearch.core.common.Strings;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * The websocket port of this node and the plugin's name and version.
 */
public class ConfigDTO implements OpenSearchPluginDTO {

    private final int websocketPort;
    private final String name;
    private final String version;

    public ConfigDTO(int websocketPort, String name, String version) {
        this.websocketPort = websocketPort;
        this.name = name;
        this.version = version;
    }

    public ConfigDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("websocketPort", "name", "version"));
        // The port is read with 0 passed as the default. Name and version are read with null as
        // the default.
        this.websocketPort = MapUtil.getValueAsInteger(map, "websocketPort", 0);
        this.name = MapUtil.getValueAsString(map, "name", null);
        this.version = MapUtil.getValueAsString(map, "version", null);
    }

    /**
     * The port is a plain int with no presence flag, while name and version use optional strings.
     * writeTo writes them in this same order, int first, and the two sides must stay aligned.
     */
    public ConfigDTO(StreamInput in) throws IOException {
        this.websocketPort = in.readInt();
        this.name = in.readOptionalString();
        this.version = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeInt(websocketPort);
        out.writeOptionalString(name);
        out.writeOptionalString(version);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("websocketPort", websocketPort);
        builder.field("name", name);
        builder.field("version", version);
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
