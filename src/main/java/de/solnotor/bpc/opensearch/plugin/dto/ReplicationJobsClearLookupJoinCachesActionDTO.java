package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;

/**
 * Clears the lookup join caches of all replication jobs.
 */
public class ReplicationJobsClearLookupJoinCachesActionDTO extends EmptyActionDTO {

    public ReplicationJobsClearLookupJoinCachesActionDTO(Map<String, Object> map) {
        super(map);
    }

    public ReplicationJobsClearLookupJoinCachesActionDTO(StreamInput in) {
        super();
    }
}
