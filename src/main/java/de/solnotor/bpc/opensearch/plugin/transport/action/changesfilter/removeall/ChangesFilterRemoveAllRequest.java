/*
 * Node request carrying a ChangesFilterRemoveAllActionDTO and the sending node name to an explicit
 * list of target nodes.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.removeall;

import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.core.common.io.stream.StreamInput;

public class ChangesFilterRemoveAllRequest extends BpcNodesRequest<ChangesFilterRemoveAllRequest, ChangesFilterRemoveAllActionDTO> {

    /**
     * Only the nodes in this list receive the request.
     */
    public ChangesFilterRemoveAllRequest(String sendFromOpenSearchNode, List<DiscoveryNode> nodes, ChangesFilterRemoveAllActionDTO removeAllFilterAction) {
        super(sendFromOpenSearchNode, nodes, removeAllFilterAction);
    }

    /**
     * Decodes the DTO with ChangesFilterRemoveAllActionDTO::new on each receiving node.
     */
    public ChangesFilterRemoveAllRequest(StreamInput in) throws IOException {
        super(in, ChangesFilterRemoveAllActionDTO::new);
    }
}
