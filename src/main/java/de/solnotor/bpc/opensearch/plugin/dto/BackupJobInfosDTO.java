/*
 * Holds the reporting server's UUID and a list of free-form entries, converted between a parsed
 * map, the transport stream and JSON.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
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
 * The master server's answer about its backup jobs. Each entry is a free-form object kept as the
 * server sent it.
 */
public class BackupJobInfosDTO implements OpenSearchPluginDTO {

    /**
     * Optional on the stream and may be null, in which case the JSON carries serverUUID: null.
     */
    private final String serverUUID;
    private final List<Map<String, Object>> entries;

    public BackupJobInfosDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("serverUUID", "entries"));
        this.serverUUID = MapUtil.getValueAsString(map, "serverUUID", null);
        this.entries = FreeFormObjects.getList(map, "entries");
    }

    public BackupJobInfosDTO(StreamInput in) throws IOException {
        this.serverUUID = in.readOptionalString();
        // Copying into an ArrayList guarantees a modifiable list, even when the stream list is
        // empty.
        this.entries = new ArrayList<>(in.readList(StreamInput::readMap));
    }

    /**
     * The order must mirror the stream constructor: the optional UUID first, then the entry maps,
     * each written as a generic map.
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(serverUUID);
        out.writeCollection(entries, StreamOutput::writeMap);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("serverUUID", serverUUID);
        builder.field("entries", entries);
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
