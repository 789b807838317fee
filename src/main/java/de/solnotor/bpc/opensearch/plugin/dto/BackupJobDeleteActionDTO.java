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
 * Deletes a backup job on the master server.
 */
public class BackupJobDeleteActionDTO implements OpenSearchPluginDTO {

    private final String backupJobId;

    public BackupJobDeleteActionDTO(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("backupJobId"));
        this.backupJobId = requireBackupJobId(MapUtil.getValueAsString(map, "backupJobId", null));
    }

    private static String requireBackupJobId(String backupJobId) {
        if (StringUtil.isNullOrEmpty(backupJobId)) {
            throw new IllegalArgumentException("The field 'backupJobId' is required.");
        }
        return backupJobId;
    }

    public BackupJobDeleteActionDTO(StreamInput in) throws IOException {
        this.backupJobId = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(backupJobId);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("backupJobId", backupJobId);
        builder.endObject();
        return builder;
    }

    public String getBackupJobId() {
        return backupJobId;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
