/*
 * Node request carrying a ChangesFilterRemoveActionDTO and the sending node name to an explicit
 * list of target nodes.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.remove;

import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.core.common.io.stream.StreamInput;

public class ChangesFilterRemoveRequest extends BpcNodesRequest<ChangesFilterRemoveRequest, ChangesFilterRemoveActionDTO> {

    /**
     * The nodes list picks the recipients.
     */
    public ChangesFilterRemoveRequest(String sendFromOpenSearchNode, List<DiscoveryNode> nodes, ChangesFilterRemoveActionDTO removeFilterAction) {
        super(sendFromOpenSearchNode, nodes, removeFilterAction);
    }

    /**
     * Decodes the DTO with ChangesFilterRemoveActionDTO::new. The transport action uses this
     * constructor on each receiving node.
     */
    public ChangesFilterRemoveRequest(StreamInput in) throws IOException {
        super(in, ChangesFilterRemoveActionDTO::new);
    }
}
