/*
 * Backup job deletion request whose only content is the required id under the key backupJobId,
 * which the shared superclass reads from a map or the stream.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;

/**
 * Deletes a backup job on the master server.
 */
public class BackupJobDeleteActionDTO extends RequiredIdActionDTO {

    public BackupJobDeleteActionDTO(Map<String, Object> map) {
        super("backupJobId", map);
    }

    public BackupJobDeleteActionDTO(StreamInput in) throws IOException {
        super("backupJobId", in);
    }
}
