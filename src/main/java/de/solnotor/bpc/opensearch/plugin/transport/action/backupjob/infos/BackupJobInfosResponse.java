/*
 * Collects the node answers for the backup job infos action and renders the first non-null DTO as
 * the response body. The node answers are serialized as a plain list through the readNodesFrom and
 * writeNodesTo overrides, which BaseNodesResponse calls.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.infos;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.opensearch.action.FailedNodeException;
import org.opensearch.action.support.nodes.BaseNodesResponse;
import org.opensearch.cluster.ClusterName;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContentObject;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Rendered as the BPC master server's backup job infos.
 */
public class BackupJobInfosResponse extends BaseNodesResponse<BackupJobInfosNodeResponse> implements ToXContentObject {

    public BackupJobInfosResponse(ClusterName clusterName, List<BackupJobInfosNodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public BackupJobInfosResponse(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    protected List<BackupJobInfosNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        // Must mirror writeNodesTo: each entry is read back with BackupJobInfosNodeResponse's
        // stream constructor.
        return in.readList(BackupJobInfosNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<BackupJobInfosNodeResponse> nodes) throws IOException {
        out.writeList(nodes);
    }

    /**
     * The infos from the node the BPC master server is connected to, or null if no node has them.
     */
    public BackupJobInfosDTO getBackupJobInfos() {
        // Takes the first non-null DTO in node order and ignores any later ones. For example,
        // answers [null, dtoA, dtoB] give dtoA, while an empty list or all-null answers give null.
        return getNodes().stream().map(BackupJobInfosNodeResponse::getBackupJobInfos).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        BackupJobInfosDTO backupJobInfos = getBackupJobInfos();
        if (backupJobInfos == null) {
            // With no infos, the body is an empty object {}.
            // TransportBackupJobInfosAction.newResponse throws before returning such a response,
            // so this branch is a fallback.
            return builder.startObject().endObject();
        }
        return backupJobInfos.toXContent(builder, params);
    }
}
