/*
 * Combines the node answers for a backup job start with the job id and the master server UUID,
 * then renders one JSON object. The node answers are serialized as a list through the
 * readNodesFrom and writeNodesTo overrides. The two extra strings travel after the base fields.
 * getConnectedNode derives both the connectedNode value and the sentToMasterServer value.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.start;

import java.io.IOException;
import java.util.List;

import org.opensearch.action.FailedNodeException;
import org.opensearch.action.support.nodes.BaseNodesResponse;
import org.opensearch.cluster.ClusterName;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContentObject;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * Says whether and through which node the start reached the BPC master server, e.g.
 * {"backupJobId":"b1","masterServerUUID":"s1","sentToMasterServer":true,"connectedNode":"node-2"}.
 */
public class BackupJobStartResponse extends BaseNodesResponse<BackupJobStartNodeResponse> implements ToXContentObject {

    /**
     * Set on the coordinating node from the request DTO and the Manager rather than from any node
     * answer.
     */
    private final String backupJobId;
    private final String masterServerUUID;

    public BackupJobStartResponse(ClusterName clusterName, List<BackupJobStartNodeResponse> nodes, List<FailedNodeException> failures,
                                  String backupJobId, String masterServerUUID) {
        super(clusterName, nodes, failures);
        this.backupJobId = backupJobId;
        this.masterServerUUID = masterServerUUID;
    }

    public BackupJobStartResponse(StreamInput in) throws IOException {
        super(in);
        // Optional strings allow either value to be null. The reads must follow the order of
        // writeTo: base fields, then backupJobId, then masterServerUUID.
        this.backupJobId = in.readOptionalString();
        this.masterServerUUID = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(backupJobId);
        out.writeOptionalString(masterServerUUID);
    }

    @Override
    protected List<BackupJobStartNodeResponse> readNodesFrom(StreamInput in) throws IOException {
        return in.readList(BackupJobStartNodeResponse::new);
    }

    @Override
    protected void writeNodesTo(StreamOutput out, List<BackupJobStartNodeResponse> nodes) throws IOException {
        out.writeList(nodes);
    }

    /**
     * The name of the node that sent the start to the BPC master server, or null if none did.
     */
    public String getConnectedNode() {
        // Returns the name of the first node in list order whose answer is true. For example,
        // node-1 false and node-2 true give "node-2", and no true answer gives null.
        return getNodes().stream().filter(BackupJobStartNodeResponse::isSentToMasterServer)
                .map(node -> node.getNode().getName()).findFirst().orElse(null);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        String connectedNode = getConnectedNode();
        builder.startObject();
        builder.field("backupJobId", backupJobId);
        builder.field("masterServerUUID", masterServerUUID);
        // Derived from connectedNode instead of being stored, so the two fields cannot disagree.
        builder.field("sentToMasterServer", connectedNode != null);
        // A null node name is written as JSON null.
        builder.field("connectedNode", connectedNode);
        builder.endObject();
        return builder;
    }
}
