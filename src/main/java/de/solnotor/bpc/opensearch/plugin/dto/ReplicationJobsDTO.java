/*
 * Wraps the full list of replication jobs a server reports and lets callers loop over it directly.
 * The map constructor demands an "entries" key with a non-null value and converts its array into
 * ReplicationJobDTO objects through MapUtil. The stream form writes the count followed by each job
 * and reads them back with ReplicationJobDTO's stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Iterator;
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
 * The complete list of replication jobs a server sends. "entries" must be present (it may be
 * empty), so that an empty body cannot stop every job by accident.
 */
public class ReplicationJobsDTO implements OpenSearchPluginDTO, Iterable<ReplicationJobDTO> {

    private final List<ReplicationJobDTO> entries;

    public ReplicationJobsDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("entries"));
        // Only a missing key or a null value fails this check: {} throws, while {"entries": []}
        // gets past it.
        if (map == null || map.get("entries") == null) {
            throw new IllegalArgumentException("The field 'entries' is required.");
        }
        this.entries = MapUtil.getArrayValueAsListOfObjects(map, "entries", ReplicationJobDTO.class);
    }

    public ReplicationJobsDTO(StreamInput in) throws IOException {
        // readList reads a length prefix, then calls ReplicationJobDTO's stream constructor that
        // many times, mirroring writeCollection in writeTo.
        this.entries = in.readList(ReplicationJobDTO::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeCollection(entries);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.startArray("entries");
        for (ReplicationJobDTO entry : entries) {
            entry.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }

    @Override
    public Iterator<ReplicationJobDTO> iterator() {
        return entries.iterator();
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
