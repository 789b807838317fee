/*
 * Records which server UUID is the master server and the UTC instant it was set, with NONE
 * standing in when no master is known. It converts to and from a parsed map, the stream format and
 * XContent, where setAt is written as an ISO instant string.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;

/**
 * Eine kleine Klasse, die Informationen über den Master-Server enthält.
 */
public class MasterServerInfo implements OpenSearchPluginDTO {

    /**
     * Sentinel for no master; isMasterServerSet treats both it and null as unset.
     */
    public static final String NONE = "<<NONE>>";

    private final String serverUUID;

    /**
     * Gespeichert wird der Instant in UTC Zeitzone.
     */
    private final Instant setAtInUtc;

    public MasterServerInfo(String serverUUID) {
        // A null UUID becomes NONE, and the timestamp is taken at construction, so each new
        // instance records its creation time.
        this.serverUUID = serverUUID == null ? NONE : serverUUID;
        this.setAtInUtc = TimestampUtil.nowInUtc();
    }

    public MasterServerInfo(Map<String, Object> map) {
        Objects.requireNonNull(map, "'map' must not be null");

        checkForWellKnownKeys(map);

        // NONE and the time of parsing are passed as the defaults for the serverUUID and setAt
        // entries.
        this.serverUUID = MapUtil.getValueAsString(map, "serverUUID", NONE);
        this.setAtInUtc = MapUtil.getValueAsInstant(map, "setAt", TimestampUtil.nowInUtc());
    }

    private void checkForWellKnownKeys(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("serverUUID", "setAt"));
    }

    public MasterServerInfo(final StreamInput in) throws IOException {
        // The optional read mirrors writeOptionalString in writeTo, so the two reads must stay in
        // the same order as the writes.
        this.serverUUID = in.readOptionalString();
        this.setAtInUtc = in.readInstant();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeOptionalString(serverUUID);
        out.writeInstant(setAtInUtc);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params)
            throws IOException {
        builder.startObject();
        builder.field("serverUUID", serverUUID);
        builder.field("setAt", TimestampUtil.formatAsIsoInstantString(this.setAtInUtc));
        builder.endObject();
        return builder;
    }

    public static MasterServerInfo fromXContent(final XContentParser parser) throws IOException {
        return new MasterServerInfo(parser.map());
    }

    public String getServerUUID() {
        return serverUUID;
    }

    public boolean isMasterServerSet() {
        // Null is checked as well because the stream constructor can leave serverUUID null.
        return serverUUID != null && ! serverUUID.equals(NONE);
    }

    /**
     * @return Instant in UTC
     */
    public Instant getSetAtInUtc() {
        return setAtInUtc;
    }

    public LocalDateTime getSetAtInLocalDateTime() {
        return TimestampUtil.asLocalDateTime(setAtInUtc);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        MasterServerInfo that = (MasterServerInfo) o;
        return Objects.equals(serverUUID, that.serverUUID) && Objects.equals(setAtInUtc, that.setAtInUtc);
    }

    @Override
    public int hashCode() {
        // Hashing only the UUID stays consistent with equals, which also compares the instant. Two
        // infos for the same server set at different times are therefore unequal but hash alike.
        return Objects.hash(serverUUID);
    }

    @Override
    public String toString() {
        return "MasterServerInfo{" +
                "serverUUID='" + serverUUID + '\'' +
                ", setAtInUtc=" + setAtInUtc +
                '}';
    }
}
