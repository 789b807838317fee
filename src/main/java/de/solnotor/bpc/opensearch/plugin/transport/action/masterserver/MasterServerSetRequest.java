/*
 * Node request carrying a MasterServerInfo and the sending node name. Like the index-operation
 * request, it takes no explicit node list.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.masterserver;

import de.solnotor.bpc.opensearch.plugin.MasterServerInfo;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class MasterServerSetRequest extends BpcNodesRequest<MasterServerSetRequest, MasterServerInfo> {

    public MasterServerSetRequest(String sendFromOpenSearchNode, MasterServerInfo masterServerInfo) {
        super(sendFromOpenSearchNode, masterServerInfo);
    }

    /**
     * Decodes the payload with MasterServerInfo::new on the receiving node.
     */
    public MasterServerSetRequest(StreamInput in) throws IOException {
        super(in, MasterServerInfo::new);
    }
}
