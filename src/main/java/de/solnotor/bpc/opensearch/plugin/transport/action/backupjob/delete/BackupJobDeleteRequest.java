/*
 * Nodes request that carries the sendFromOpenSearchNode value and a BackupJobDeleteActionDTO. The
 * stream constructor lets a receiving node rebuild it by reading the DTO with that DTO's own
 * stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.delete;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobDeleteActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class BackupJobDeleteRequest extends BpcNodesRequest<BackupJobDeleteRequest, BackupJobDeleteActionDTO> {

    public BackupJobDeleteRequest(String sendFromOpenSearchNode, BackupJobDeleteActionDTO backupJobDeleteAction) {
        super(sendFromOpenSearchNode, backupJobDeleteAction);
    }

    public BackupJobDeleteRequest(StreamInput in) throws IOException {
        super(in, BackupJobDeleteActionDTO::new);
    }
}
