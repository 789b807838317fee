/*
 * Base for requests that carry a communication id, which is used to pair answers from servers with
 * the request. The id is fixed at construction: it is generated, taken from a JSON map, or read
 * from a stream. The constructors replace a missing id instead of keeping null.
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
 * A request sent to BPC servers whose answers are matched to it by the communication id.
 */
public abstract class CommunicationIdActionDTO implements OpenSearchPluginDTO {

    private final String communicationId;

    /**
     * With a new random communication id.
     */
    protected CommunicationIdActionDTO() {
        this.communicationId = StringUtil.randomUUID();
    }

    /**
     * A missing communication id is replaced by a new random one.
     */
    protected CommunicationIdActionDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("communicationId"));
        String id = MapUtil.getValueAsString(map, "communicationId", null);
        // Null and empty both count as missing, so {"communicationId": ""} also gets a fresh id.
        // This keeps a null away from the non-optional writeString in writeTo.
        this.communicationId = StringUtil.isNullOrEmpty(id) ? StringUtil.randomUUID() : id;
    }

    /**
     * Uses readString rather than the optional form, so the sender must have written a non-null
     * id; this matches writeTo.
     */
    protected CommunicationIdActionDTO(StreamInput in) throws IOException {
        this.communicationId = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(communicationId);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("communicationId", communicationId);
        builder.endObject();
        return builder;
    }

    public String getCommunicationId() {
        return communicationId;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
