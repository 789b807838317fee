/*
 * Request naming a backup job and carrying a schedule value that is not interpreted here. It is
 * converted between a parsed map, the transport stream and JSON.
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
 * Schedules a backup job on the master server. The schedule is passed on as given (a string, an
 * object or null); only the master server interprets it.
 */
public class BackupJobScheduleActionDTO implements OpenSearchPluginDTO {

    private final String backupJobId;
    private final Object schedule;

    public BackupJobScheduleActionDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("backupJobId", "schedule"));
        this.backupJobId = MapUtil.getValueAsString(map, "backupJobId", null);
        // A missing, null or empty backupJobId is rejected, so the id is never null once built.
        // The non-optional readString and writeString rely on that.
        if (StringUtil.isNullOrEmpty(backupJobId)) {
            throw new IllegalArgumentException("The field 'backupJobId' is required.");
        }
        // Taken raw from the map, so its type is whatever the JSON parser produced, such as a
        // string, a number, a list, a map or null.
        this.schedule = map.get("schedule");
    }

    /**
     * Mirrors writeTo: a required string, then a generic value that carries its own type tag and
     * may be null.
     */
    public BackupJobScheduleActionDTO(StreamInput in) throws IOException {
        this.backupJobId = in.readString();
        this.schedule = in.readGenericValue();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(backupJobId);
        out.writeGenericValue(schedule);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("backupJobId", backupJobId);
        // A null schedule appears as schedule: null in the JSON rather than being omitted.
        builder.field("schedule", schedule);
        builder.endObject();
        return builder;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
