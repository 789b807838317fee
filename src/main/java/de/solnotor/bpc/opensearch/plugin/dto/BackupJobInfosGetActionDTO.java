package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.Map;

import org.opensearch.core.common.io.stream.StreamInput;

/**
 * Asks the master server for the infos of its backup jobs. The communication id matches the answers to this request.
 */
public class BackupJobInfosGetActionDTO extends CommunicationIdActionDTO {

    public BackupJobInfosGetActionDTO() {
        super();
    }

    public BackupJobInfosGetActionDTO(Map<String, Object> map) {
        super(map);
    }

    public BackupJobInfosGetActionDTO(StreamInput in) throws IOException {
        super(in);
    }
}
