/*
 * Nodes request whose payload is a BpcConnection next to the sendFromOpenSearchNode value. The
 * stream constructor rebuilds the connection with BpcConnection's own stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.addedorupdated;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class BpcConnectionAddedOrUpdatedRequest extends BpcNodesRequest<BpcConnectionAddedOrUpdatedRequest, BpcConnection> {

    public BpcConnectionAddedOrUpdatedRequest(String sendFromOpenSearchNode, BpcConnection connection) {
        super(sendFromOpenSearchNode, connection);
    }

    public BpcConnectionAddedOrUpdatedRequest(StreamInput in) throws IOException {
        super(in, BpcConnection::new);
    }
}
