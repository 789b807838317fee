/*
 * Carries no fields: the map constructor hands the map to EmptyActionDTO, and the stream
 * constructor reads nothing from the stream.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;

/**
 * Refreshes the lookup joins of all replication jobs.
 */
public class ReplicationJobsRefreshLookupJoinsActionDTO extends EmptyActionDTO {

    public ReplicationJobsRefreshLookupJoinsActionDTO(Map<String, Object> map) {
        super(map);
    }

    public ReplicationJobsRefreshLookupJoinsActionDTO(StreamInput in) {
        super();
    }
}
