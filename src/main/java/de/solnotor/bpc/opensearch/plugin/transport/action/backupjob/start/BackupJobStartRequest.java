/*
 * Nodes request that carries the sendFromOpenSearchNode value and a BackupJobStartActionDTO. The
 * stream constructor lets a receiving node rebuild it by reading the DTO with that DTO's stream
 * constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.start;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class BackupJobStartRequest extends BpcNodesRequest<BackupJobStartRequest, BackupJobStartActionDTO> {

    public BackupJobStartRequest(String sendFromOpenSearchNode, BackupJobStartActionDTO backupJobStartAction) {
        super(sendFromOpenSearchNode, backupJobStartAction);
    }

    public BackupJobStartRequest(StreamInput in) throws IOException {
        super(in, BackupJobStartActionDTO::new);
    }
}
