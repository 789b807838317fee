/*
 * Nodes request that carries the sendFromOpenSearchNode value and a BackupJobInfosGetActionDTO.
 * The stream constructor lets a receiving node rebuild it by reading the DTO with that DTO's
 * stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.infos;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosGetActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class BackupJobInfosRequest extends BpcNodesRequest<BackupJobInfosRequest, BackupJobInfosGetActionDTO> {

    public BackupJobInfosRequest(String sendFromOpenSearchNode, BackupJobInfosGetActionDTO backupJobInfosGetAction) {
        super(sendFromOpenSearchNode, backupJobInfosGetAction);
    }

    public BackupJobInfosRequest(StreamInput in) throws IOException {
        super(in, BackupJobInfosGetActionDTO::new);
    }
}
