package de.solnotor.bpc.opensearch.plugin.transport.action;

import java.io.IOException;

import org.opensearch.action.support.nodes.BaseNodeResponse;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.core.common.io.stream.StreamInput;

/**
 * One node's answer: the node has handed the request to its Manager.
 */
public class BpcNodeResponse extends BaseNodeResponse {

    public BpcNodeResponse(DiscoveryNode node) {
        super(node);
    }

    public BpcNodeResponse(StreamInput in) throws IOException {
        super(in);
    }
}
