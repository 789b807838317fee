/*
 * Per-node reply for the replication job stats action. It adds a stats DTO to the node identity
 * that BaseNodeResponse already carries, and reads and writes both parts in one fixed order.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.stats;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;

import java.io.IOException;

import org.opensearch.action.support.nodes.BaseNodeResponse;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;

/**
 * One node's answer: the stats of the BPC servers connected to that node.
 */
public class ReplicationJobStatsNodeResponse extends BaseNodeResponse {

    /**
     * Set once in each constructor and never changed; writeTo calls it directly, so it must not be
     * null when the response is sent.
     */
    private final ReplicationJobsWithRuntimeStatsFromAllServersDTO replicationJobStats;

    public ReplicationJobStatsNodeResponse(DiscoveryNode node, ReplicationJobsWithRuntimeStatsFromAllServersDTO replicationJobStats) {
        super(node);
        this.replicationJobStats = replicationJobStats;
    }

    /**
     * Reads in the same order that writeTo writes: first the node through super(in), then the DTO.
     * Changing one side without the other would misalign the stream.
     */
    public ReplicationJobStatsNodeResponse(StreamInput in) throws IOException {
        super(in);
        this.replicationJobStats = new ReplicationJobsWithRuntimeStatsFromAllServersDTO(in);
    }

    /**
     * Writes the node first through BaseNodeResponse, then the stats, matching the stream
     * constructor.
     */
    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        replicationJobStats.writeTo(out);
    }

    public ReplicationJobsWithRuntimeStatsFromAllServersDTO getReplicationJobStats() {
        return replicationJobStats;
    }
}
