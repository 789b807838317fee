/*
 * Nodes request that carries the sendFromOpenSearchNode value and a BackupJobScheduleActionDTO.
 * The stream constructor lets a receiving node rebuild it by reading the DTO with that DTO's
 * stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.schedule;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class BackupJobScheduleRequest extends BpcNodesRequest<BackupJobScheduleRequest, BackupJobScheduleActionDTO> {

    public BackupJobScheduleRequest(String sendFromOpenSearchNode, BackupJobScheduleActionDTO backupJobScheduleAction) {
        super(sendFromOpenSearchNode, backupJobScheduleAction);
    }

    public BackupJobScheduleRequest(StreamInput in) throws IOException {
        super(in, BackupJobScheduleActionDTO::new);
    }
}
