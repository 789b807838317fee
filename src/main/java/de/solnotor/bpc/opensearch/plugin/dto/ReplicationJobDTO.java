/*
 * Turns a replication job from a parsed map, or from the transport stream, into an immutable value
 * of id, enabled flag and settings hash, and writes it back out as binary or as JSON. The map
 * constructor validates its input; the stream constructor reads the three fields in exactly the
 * order writeTo writes them, so the two must change together.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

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
 * A replication job as sent by a server: id (required), enabled (default true) and the hash of
 * its settings (required).
 */
public class ReplicationJobDTO implements OpenSearchPluginDTO {

    private final String id;
    private final boolean enabled;
    private final int settingsHash;

    public ReplicationJobDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("id", "enabled", "settingsHash"));
        this.id = MapUtil.getValueAsString(map, "id", null);
        // An empty string counts as missing, so {"id": ""} fails here before settingsHash is even
        // looked at.
        if (StringUtil.isNullOrEmpty(id)) {
            throw new IllegalArgumentException("The field 'id' is required.");
        }
        // A missing flag leaves the job enabled.
        this.enabled = MapUtil.getValueAsBoolean(map, "enabled", true);
        // Read as a boxed Integer with a null default so that absence can be told apart from 0;
        // assigning a null Integer straight to the int field would throw a NullPointerException
        // instead of the message below.
        Integer hash = MapUtil.getValueAsInteger(map, "settingsHash", null);
        if (hash == null) {
            throw new IllegalArgumentException("The field 'settingsHash' of the replication job '" + id + "' is required.");
        }
        this.settingsHash = hash;
    }

    public ReplicationJobDTO(StreamInput in) throws IOException {
        // The plain readString pairs with writeString in writeTo; the map constructor already
        // refuses a null or empty id.
        this.id = in.readString();
        this.enabled = in.readBoolean();
        this.settingsHash = in.readInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
        out.writeBoolean(enabled);
        out.writeInt(settingsHash);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("id", id);
        builder.field("enabled", enabled);
        builder.field("settingsHash", settingsHash);
        builder.endObject();
        return builder;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getSettingsHash() {
        return settingsHash;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
