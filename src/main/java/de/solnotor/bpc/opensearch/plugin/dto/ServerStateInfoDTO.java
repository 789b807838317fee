/*
 * Parses and carries a server's self-reported state: its UUID, whether it is the master server and
 * whether maintenance mode is on. The map constructor requires a non-empty UUID and defaults both
 * flags to false; the stream constructor reads the three fields in the order writeTo writes them.
 * equals and hashCode cover all three fields, so two reports from the same server differ as soon
 * as either flag changes.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.opensearch.core.common.Strings;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * The state a server reports about itself.
 */
public class ServerStateInfoDTO implements OpenSearchPluginDTO {

    private final String serverUUID;
    private final boolean masterServer;
    private final boolean maintenanceModeEnabled;

    public ServerStateInfoDTO(Map<String, Object> map) {
        // Fails at once with a clear message on a null map, before any key is looked up.
        Objects.requireNonNull(map, "'map' must not be null");
        MapUtil.checkForWellKnownKeys(map, Set.of("serverUUID", "masterServer", "maintenanceModeEnabled"));
        this.serverUUID = requireServerUUID(MapUtil.getValueAsString(map, "serverUUID", null));
        this.masterServer = MapUtil.getValueAsBoolean(map, "masterServer", false);
        this.maintenanceModeEnabled = MapUtil.getValueAsBoolean(map, "maintenanceModeEnabled", false);
    }

    /**
     * Returns its argument so it can feed the field assignment directly; an empty string is
     * rejected just like null.
     */
    private static String requireServerUUID(String serverUUID) {
        if (StringUtil.isNullOrEmpty(serverUUID)) {
            throw new IllegalArgumentException("The field 'serverUUID' is required.");
        }
        return serverUUID;
    }

    public ServerStateInfoDTO(StreamInput in) throws IOException {
        this.serverUUID = in.readString();
        this.masterServer = in.readBoolean();
        this.maintenanceModeEnabled = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(serverUUID);
        out.writeBoolean(masterServer);
        out.writeBoolean(maintenanceModeEnabled);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("serverUUID", serverUUID);
        builder.field("masterServer", masterServer);
        builder.field("maintenanceModeEnabled", maintenanceModeEnabled);
        builder.endObject();
        return builder;
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public boolean isMasterServer() {
        return masterServer;
    }

    public boolean isMaintenanceModeEnabled() {
        return maintenanceModeEnabled;
    }

    /**
     * Depends only on maintenance mode: a master server in maintenance returns false, and any
     * server out of maintenance returns true.
     */
    public boolean canBeUsedForReplication() {
        return !maintenanceModeEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a ServerStateInfoDTO.
        if (o == null || getClass() != o.getClass()) return false;
        ServerStateInfoDTO that = (ServerStateInfoDTO) o;
        return masterServer == that.masterServer
                && maintenanceModeEnabled == that.maintenanceModeEnabled
                && Objects.equals(serverUUID, that.serverUUID);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects get equal hash codes.
        return Objects.hash(serverUUID, masterServer, maintenanceModeEnabled);
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
