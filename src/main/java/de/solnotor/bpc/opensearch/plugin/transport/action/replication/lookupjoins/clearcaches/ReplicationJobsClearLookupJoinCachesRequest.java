/*
 * Carries the clear lookup join caches DTO and the name of the sending OpenSearch node. The base
 * class holds both values. The stream constructor passes the DTO's stream constructor so the
 * receiving node can rebuild the payload.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.clearcaches;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobsClearLookupJoinCachesRequest extends BpcNodesRequest<ReplicationJobsClearLookupJoinCachesRequest, ReplicationJobsClearLookupJoinCachesActionDTO> {

    public ReplicationJobsClearLookupJoinCachesRequest(String sendFromOpenSearchNode, ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesAction) {
        super(sendFromOpenSearchNode, clearLookupJoinCachesAction);
    }

    public ReplicationJobsClearLookupJoinCachesRequest(StreamInput in) throws IOException {
        super(in, ReplicationJobsClearLookupJoinCachesActionDTO::new);
    }
}
