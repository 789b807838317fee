/*
 * Carries the id of the replication job whose lookup joins are refreshed, under the key
 * replicationJobId; the base class rejects a missing or empty id.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;

/**
 * Refreshes the lookup joins of one replication job.
 */
public class ReplicationJobRefreshLookupJoinsActionDTO extends RequiredIdActionDTO {

    public ReplicationJobRefreshLookupJoinsActionDTO(Map<String, Object> map) {
        super("replicationJobId", map);
    }

    public ReplicationJobRefreshLookupJoinsActionDTO(StreamInput in) throws IOException {
        super("replicationJobId", in);
    }
}
