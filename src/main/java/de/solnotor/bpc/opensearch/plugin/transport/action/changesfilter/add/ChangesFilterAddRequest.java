/*
 * Node request carrying a ChangesFilterAddActionDTO and the sending node name. Unlike the
 * broadcast requests, it also takes an explicit list of target nodes.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.add;

import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.core.common.io.stream.StreamInput;

public class ChangesFilterAddRequest extends BpcNodesRequest<ChangesFilterAddRequest, ChangesFilterAddActionDTO> {

    /**
     * The nodes list chooses which cluster nodes receive the request.
     */
    public ChangesFilterAddRequest(String sendFromOpenSearchNode, List<DiscoveryNode> nodes, ChangesFilterAddActionDTO addFilterAction) {
        super(sendFromOpenSearchNode, nodes, addFilterAction);
    }

    public ChangesFilterAddRequest(StreamInput in) throws IOException {
        super(in, ChangesFilterAddActionDTO::new);
    }
}
