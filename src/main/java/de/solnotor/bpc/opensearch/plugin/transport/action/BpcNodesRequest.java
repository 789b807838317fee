package de.solnotor.bpc.opensearch.plugin.transport.action;

import java.io.IOException;
import java.util.List;

import org.opensearch.action.support.nodes.BaseNodesRequest;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.common.io.stream.Writeable;

/**
 * A request that runs on several nodes. It carries the name of the node that sent it and the DTO
 * that each node hands to its Manager.
 */
public abstract class BpcNodesRequest<R extends BpcNodesRequest<R, T>, T extends Writeable> extends BaseNodesRequest<R> {

    private final String sendFromOpenSearchNode;
    private final T dto;

    /**
     * Runs on all nodes, this one included.
     */
    protected BpcNodesRequest(String sendFromOpenSearchNode, T dto) {
        super(new String[0]);
        this.sendFromOpenSearchNode = sendFromOpenSearchNode;
        this.dto = dto;
    }

    /**
     * Runs on the given nodes only.
     */
    protected BpcNodesRequest(String sendFromOpenSearchNode, List<DiscoveryNode> nodes, T dto) {
        super(nodes.toArray(new DiscoveryNode[0]));
        this.sendFromOpenSearchNode = sendFromOpenSearchNode;
        this.dto = dto;
    }

    protected BpcNodesRequest(StreamInput in, Writeable.Reader<T> dtoReader) throws IOException {
        super(in);
        this.sendFromOpenSearchNode = in.readString();
        this.dto = dtoReader.read(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(sendFromOpenSearchNode);
        dto.writeTo(out);
    }

    public String getSendFromOpenSearchNode() {
        return sendFromOpenSearchNode;
    }

    public T getDTO() {
        return dto;
    }
}
