/*
 * Carries the refresh lookup joins DTO for one replication job together with the sending
 * OpenSearch node name. The base class holds both values, and the stream constructor passes the
 * DTO's reader so the payload can be rebuilt on arrival.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refresh;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobRefreshLookupJoinsRequest extends BpcNodesRequest<ReplicationJobRefreshLookupJoinsRequest, ReplicationJobRefreshLookupJoinsActionDTO> {

    public ReplicationJobRefreshLookupJoinsRequest(String sendFromOpenSearchNode, ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
        super(sendFromOpenSearchNode, refreshLookupJoinsAction);
    }

    public ReplicationJobRefreshLookupJoinsRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobRefreshLookupJoinsActionDTO::new);
    }
}
