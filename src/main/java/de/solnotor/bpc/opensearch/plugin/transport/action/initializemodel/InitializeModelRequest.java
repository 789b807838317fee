/*
 * Node request carrying a BpcPluginModelInitDTO and the sending node name to an explicit list of
 * target nodes.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.initializemodel;

import de.solnotor.bpc.opensearch.plugin.BpcPluginModelInitDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.core.common.io.stream.StreamInput;

public class InitializeModelRequest extends BpcNodesRequest<InitializeModelRequest, BpcPluginModelInitDTO> {

    /**
     * The nodes list picks which cluster nodes run the initialization.
     */
    public InitializeModelRequest(String sendFromOpenSearchNode, List<DiscoveryNode> nodes, BpcPluginModelInitDTO initPluginModelDTO) {
        super(sendFromOpenSearchNode, nodes, initPluginModelDTO);
    }

    /**
     * Decodes the DTO with BpcPluginModelInitDTO::new on each receiving node.
     */
    public InitializeModelRequest(StreamInput in) throws IOException {
        super(in, BpcPluginModelInitDTO::new);
    }
}
