/*
 * Backup job start request holding the required backupJobId, which the shared superclass parses
 * and serializes.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;

/**
 * Starts a backup job on the master server.
 */
public class BackupJobStartActionDTO extends RequiredIdActionDTO {

    public BackupJobStartActionDTO(Map<String, Object> map) {
        super("backupJobId", map);
    }

    public BackupJobStartActionDTO(StreamInput in) throws IOException {
        super("backupJobId", in);
    }

    /**
     * Exposes the superclass's id field under its backup job name.
     */
    public String getBackupJobId() {
        return id;
    }
}
