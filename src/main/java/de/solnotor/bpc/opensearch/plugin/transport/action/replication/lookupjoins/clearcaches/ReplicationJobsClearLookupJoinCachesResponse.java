/*
 * Collects the per-node answers of the clear lookup join caches action together with the nodes
 * that failed. All handling lives in the base class; the stream constructor is the reader that the
 * action type registers for this response.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.clearcaches;

import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodeResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesResponse;

import java.io.IOException;
import java.util.List;

import org.opensearch.action.FailedNodeException;
import org.opensearch.cluster.ClusterName;
import org.opensearch.core.common.io.stream.StreamInput;

public class ReplicationJobsClearLookupJoinCachesResponse extends BpcNodesResponse {

    public ReplicationJobsClearLookupJoinCachesResponse(ClusterName clusterName, List<BpcNodeResponse> nodes, List<FailedNodeException> failures) {
        super(clusterName, nodes, failures);
    }

    public ReplicationJobsClearLookupJoinCachesResponse(StreamInput in) throws IOException {
        super(in);
    }
}
