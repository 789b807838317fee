/*
 * Carries the id of the replication job whose tailsync is started by hand, under the key
 * replicationJobId; the base class rejects a missing or empty id.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;

/**
 * Starts the tailsync of a replication job by hand.
 */
public class TailsyncManualStartActionDTO extends RequiredIdActionDTO {

    public TailsyncManualStartActionDTO(Map<String, Object> map) {
        super("replicationJobId", map);
    }

    public TailsyncManualStartActionDTO(StreamInput in) throws IOException {
        super("replicationJobId", in);
    }
}
