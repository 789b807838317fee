/*
 * Describes one index or delete operation on a document: the index, its aliases, the document id,
 * the operation, a version and an optional source. Index, id and operation are mandatory when the
 * object is built from values or from a map. Aliases are normalized into a sorted set. The object
 * is built from values, from a JSON map or from a stream, and is written out as a stream or as a
 * JSON object with the same six keys.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.opensearch.core.common.Strings;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * A document of a filtered index was indexed or deleted. A delete carries no source.
 */
public class IndexOperationDTO implements OpenSearchPluginDTO {

    public enum Operation {
        INDEX,
        DELETE
    }

    private final String index;
    /**
     * A TreeSet keeps aliases sorted and unique: input ["b", "a", "b"] is stored and rendered as
     * ["a", "b"].
     */
    private final Set<String> aliases;
    private final String id;
    private final Operation operation;
    private final long version;
    private final Map<String, Object> source;

    public IndexOperationDTO(String index, Collection<String> aliases, String id, Operation operation, long version, Map<String, Object> source) {
        // required rejects both null and empty strings, so an empty index or id fails here with an
        // IllegalArgumentException.
        this.index = required("index", index);
        this.aliases = aliases == null ? new TreeSet<>() : new TreeSet<>(aliases);
        this.id = required("id", id);
        if (operation == null) {
            throw new IllegalArgumentException("The field 'operation' is required.");
        }
        this.operation = operation;
        this.version = version;
        // The source map is assigned as given, without copying, and may be null.
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    public IndexOperationDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("index", "aliases", "id", "operation", "version", "source"));
        this.index = required("index", MapUtil.getValueAsString(map, "index", null));
        // A value that is not an array is rejected. Each element of the array is turned into text
        // with String.valueOf, so a numeric alias 7 becomes "7".
        Object aliasesValue = map.get("aliases");
        if (aliasesValue != null && !(aliasesValue instanceof List)) {
            throw new IllegalArgumentException("The value of 'aliases' is not an array.");
        }
        this.aliases = new TreeSet<>();
        if (aliasesValue != null) {
            for (Object alias : (List<Object>) aliasesValue) {
                this.aliases.add(String.valueOf(alias));
            }
        }
        this.id = required("id", MapUtil.getValueAsString(map, "id", null));
        // Matching ignores case because the name is upper-cased with Locale.ROOT: "delete" becomes
        // DELETE. An unknown name makes valueOf throw an IllegalArgumentException.
        this.operation = Operation.valueOf(required("operation", MapUtil.getValueAsString(map, "operation", null)).toUpperCase(Locale.ROOT));
        // A missing version is read with 0 as the default.
        this.version = MapUtil.getValueAsLong(map, "version", 0L);
        Object sourceValue = map.get("source");
        if (sourceValue != null && !(sourceValue instanceof Map)) {
            throw new IllegalArgumentException("The value of 'source' is not an object.");
        }
        // Only a JSON object or an absent value gets past the check, so source is either a map or
        // null.
        this.source = (Map<String, Object>) sourceValue;
    }

    /**
     * Shared check for the mandatory string fields. It returns the value unchanged so it can be
     * used inline in assignments.
     */
    private static String required(String key, String value) {
        if (StringUtil.isNullOrEmpty(value)) {
            throw new IllegalArgumentException("The field '" + key + "' is required.");
        }
        return value;
    }

    public IndexOperationDTO(StreamInput in) throws IOException {
        this.index = in.readString();
        this.aliases = new TreeSet<>(in.readStringList());
        this.id = in.readString();
        this.operation = in.readEnum(Operation.class);
        this.version = in.readLong();
        // The boolean read here is the presence flag that writeTo puts before the map; false
        // leaves source null. Fields must be read in the same order they are written.
        this.source = in.readBoolean() ? in.readMap() : null;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(index);
        out.writeStringCollection(aliases);
        out.writeString(id);
        out.writeEnum(operation);
        out.writeLong(version);
        // Index, id and operation are written without presence flags, while source needs one
        // because it may be null.
        out.writeBoolean(source != null);
        if (source != null) {
            out.writeMap(source);
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("index", index);
        builder.field("aliases", aliases);
        builder.field("id", id);
        // The enum is written by name, such as "INDEX", which the map constructor can parse back.
        builder.field("operation", operation.name());
        builder.field("version", version);
        builder.field("source", source);
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
