/*
 * Node response that adds an optional BackupJobInfosDTO after the base node fields on the wire.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.infos;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;

import java.io.IOException;

import org.opensearch.action.support.nodes.BaseNodeResponse;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;

/**
 * One node's answer: the BPC master server's backup job infos, or null when that server is not
 * connected to the node.
 */
public class BackupJobInfosNodeResponse extends BaseNodeResponse {

    private final BackupJobInfosDTO backupJobInfos;

    public BackupJobInfosNodeResponse(DiscoveryNode node, BackupJobInfosDTO backupJobInfos) {
        super(node);
        this.backupJobInfos = backupJobInfos;
    }

    public BackupJobInfosNodeResponse(StreamInput in) throws IOException {
        super(in);
        // Reads a presence flag and then the DTO, so a null value survives the round trip. This
        // must stay in the same order as writeTo, or the stream is misread.
        this.backupJobInfos = in.readOptionalWriteable(BackupJobInfosDTO::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(backupJobInfos);
    }

    public BackupJobInfosDTO getBackupJobInfos() {
        return backupJobInfos;
    }
}
