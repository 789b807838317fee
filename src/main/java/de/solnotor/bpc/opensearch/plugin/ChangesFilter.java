/*
 * Holds one subscription filter for a single index or alias name, together with the set of server
 * UUIDs that registered it, and converts it to and from a parsed map, the node-to-node stream
 * format and XContent. Each instance is looked up by getKey, which wraps the name in brackets, and
 * ChangesFilters stores filters under that key. The UUID set is mutable: it grows through
 * addServerUUID and shrinks through removeServerUUID, and the owner drops a filter once the set is
 * empty.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.opensearch.common.util.set.Sets;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;

public class ChangesFilter implements OpenSearchPluginDTO {

    /**
     * Builds the lookup key shared with ChangesFilters, so a stored filter and a lookup for the
     * same name match; for example, index "logs" gives "[logs]".
     */
    public static String getKey(String index) {
        return  "[" + index + "]";
    }

    private final String index;

    private final boolean sendIndexEventsOnlyForModifiedSources;

    private final Set<String> serverUUIDs;

    /**
     * Starts with an empty UUID set, so hasServerUUIDs reports false until a caller adds a UUID.
     */
    public ChangesFilter(String index, boolean sendIndexEventsOnlyForModifiedSources) {
        Objects.requireNonNull(index, "'index' must not be null");
        this.index = index;
        this.sendIndexEventsOnlyForModifiedSources = sendIndexEventsOnlyForModifiedSources;
        this.serverUUIDs = new HashSet<>();
    }

    /**
     * Rejects keys outside the three known names before reading any field. A missing serverUUIDs
     * entry yields an empty set, and duplicate UUIDs in the list collapse into one set element.
     */
    public ChangesFilter(Map<String, Object> map) {
        Objects.requireNonNull(map, "'map' must not be null");

        checkForWellKnownKeys(map);

        this.index = (String)map.get("index");
        Objects.requireNonNull(index, "'map' must contain the 'index' field");

        this.sendIndexEventsOnlyForModifiedSources = (Boolean) map.get("sendIndexEventsOnlyForModifiedSources");

        this.serverUUIDs = map.containsKey("serverUUIDs") ? new HashSet<String>((List)map.get("serverUUIDs")) : new HashSet<>();
    }

    private void checkForWellKnownKeys(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of(new String[]{"index", "sendIndexEventsOnlyForModifiedSources", "serverUUIDs"}));
    }

    /**
     * Reads the fields in the same order writeTo writes them (index, flag, then the UUID
     * collection), so changing one side requires changing the other.
     */
    public ChangesFilter(StreamInput in) throws IOException {
        index = in.readString();
        sendIndexEventsOnlyForModifiedSources = in.readBoolean();
        serverUUIDs = Sets.newHashSet(in.readStringArray());
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        out.writeString(index);
        out.writeBoolean(sendIndexEventsOnlyForModifiedSources);
        out.writeStringCollection(serverUUIDs);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("index", index);
        builder.field("sendIndexEventsOnlyForModifiedSources", sendIndexEventsOnlyForModifiedSources);
        builder.field("serverUUIDs", serverUUIDs);
        builder.endObject();
        return builder;
    }

    public static ChangesFilter fromXContent(final XContentParser parser) throws IOException {
        return new ChangesFilter(parser.map());
    }

    public String getKey() {
        return getKey(index);
    }

    public String getIndex() {
        return index;
    }

    public boolean isSendIndexEventsOnlyForModifiedSources() {
        return sendIndexEventsOnlyForModifiedSources;
    }

    /**
     * Returns <code>true</code> if the server UUID was added
     * <code>false</code> if the server UUID already exist.
     *
     * @param serverUUID
     */
    public boolean addServerUUID(String serverUUID) {
        // Null is ignored rather than stored, so this method never puts null into the set.
        if (serverUUID == null) {
            return false;
        }
        if (serverUUIDs.contains(serverUUID)) {
            return false;
        }
        serverUUIDs.add(serverUUID);
        return true;
    }

    public void removeServerUUID(String serverUUID) {
        if (serverUUID == null) {
            return;
        }
        serverUUIDs.remove(serverUUID);
    }

    public boolean hasServerUUIDs() {
        return ! serverUUIDs.isEmpty();
    }

    public boolean belongsToServerUUID(String serverUUID) {
        return serverUUIDs.contains(serverUUID);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ChangesFilter that = (ChangesFilter) o;
        return sendIndexEventsOnlyForModifiedSources == that.sendIndexEventsOnlyForModifiedSources && Objects.equals(index, that.index) && Objects.equals(serverUUIDs, that.serverUUIDs);
    }

    @Override
    public int hashCode() {
        // Hashing only the index stays consistent with equals, because equal filters share an
        // index. It also keeps the hash stable while the UUID set changes.
        return index.hashCode();
    }

    @Override
    public String toString() {
        return "ChangesFilter{" +
                "index='" + index + '\'' +
                ", sendIndexEventsOnlyForModifiedSources=" + sendIndexEventsOnlyForModifiedSources +
                ", serverUUIDs=" + serverUUIDs +
                '}';
    }
}
