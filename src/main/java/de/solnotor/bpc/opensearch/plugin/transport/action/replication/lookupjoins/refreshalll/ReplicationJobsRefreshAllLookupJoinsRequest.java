/*
 * Carries the DTO for refreshing the lookup joins of all replication jobs together with the
 * sending OpenSearch node name. The base class holds both, and the stream constructor passes the
 * DTO's reader so the payload can be rebuilt on arrival.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refreshalll;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobsRefreshAllLookupJoinsRequest extends BpcNodesRequest<ReplicationJobsRefreshAllLookupJoinsRequest, ReplicationJobsRefreshLookupJoinsActionDTO> {

    public ReplicationJobsRefreshAllLookupJoinsRequest(String sendFromOpenSearchNode, ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
        super(sendFromOpenSearchNode, refreshLookupJoinsAction);
    }

    public ReplicationJobsRefreshAllLookupJoinsRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobsRefreshLookupJoinsActionDTO::new);
    }
}
