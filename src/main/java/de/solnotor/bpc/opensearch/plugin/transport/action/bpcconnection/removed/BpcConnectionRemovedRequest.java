/*
 * Nodes request whose payload is a BpcConnection next to the sendFromOpenSearchNode value. The
 * stream constructor rebuilds the connection with BpcConnection's stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.removed;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class BpcConnectionRemovedRequest extends BpcNodesRequest<BpcConnectionRemovedRequest, BpcConnection> {

    public BpcConnectionRemovedRequest(String sendFromOpenSearchNode, BpcConnection connection) {
        super(sendFromOpenSearchNode, connection);
    }

    public BpcConnectionRemovedRequest(StreamInput in) throws IOException {
        super(in, BpcConnection::new);
    }
}
