/*
 * Node response that adds one boolean after the base node fields; the read and write order must
 * match.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.start;

import java.io.IOException;

import org.opensearch.action.support.nodes.BaseNodeResponse;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;

/**
 * One node's answer: whether the BPC master server is connected to that node and the start was
 * sent to it.
 */
public class BackupJobStartNodeResponse extends BaseNodeResponse {

    private final boolean sentToMasterServer;

    public BackupJobStartNodeResponse(DiscoveryNode node, boolean sentToMasterServer) {
        super(node);
        this.sentToMasterServer = sentToMasterServer;
    }

    public BackupJobStartNodeResponse(StreamInput in) throws IOException {
        super(in);
        // Mirrors writeTo, where the boolean is written directly after the base node fields.
        this.sentToMasterServer = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeBoolean(sentToMasterServer);
    }

    public boolean isSentToMasterServer() {
        return sentToMasterServer;
    }
}
