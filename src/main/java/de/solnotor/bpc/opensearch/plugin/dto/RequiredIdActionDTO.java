/*
 * Base for actions that carry a single job id under a key chosen by the subclass. The map
 * constructor checks the keys against that one key and rejects a missing or empty id; the stream
 * form carries only the id.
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
 * An action on one job, named by its id under the given key, which is required.
 */
public abstract class RequiredIdActionDTO implements OpenSearchPluginDTO {

    /**
     * The key is never written to the stream, so a subclass must pass the same key to both
     * constructors, or the JSON after a round trip would use a different name.
     */
    private final String key;
    protected final String id;

    protected RequiredIdActionDTO(String key, Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of(key));
        this.key = key;
        this.id = MapUtil.getValueAsString(map, key, null);
        if (StringUtil.isNullOrEmpty(id)) {
            throw new IllegalArgumentException("The field '" + key + "' is required.");
        }
    }

    protected RequiredIdActionDTO(String key, StreamInput in) throws IOException {
        this.key = key;
        this.id = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(id);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        // With key "replicationJobId" and id "j1" this emits {"replicationJobId":"j1"}.
        builder.field(key, id);
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
