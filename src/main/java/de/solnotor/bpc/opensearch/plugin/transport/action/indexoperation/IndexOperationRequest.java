/*
 * Node request carrying an IndexOperationDTO and the sending node name. Unlike the changes-filter
 * requests, it takes no node list.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.indexoperation;

import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.BpcNodesRequest;

import java.io.IOException;

import org.opensearch.core.common.io.stream.StreamInput;

public class IndexOperationRequest extends BpcNodesRequest<IndexOperationRequest, IndexOperationDTO> {

    public IndexOperationRequest(String sendFromOpenSearchNode, IndexOperationDTO indexOperation) {
        super(sendFromOpenSearchNode, indexOperation);
    }

    /**
     * Decodes the DTO with IndexOperationDTO::new on the receiving side.
     */
    public IndexOperationRequest(StreamInput in) throws IOException {
        super(in, IndexOperationDTO::new);
    }
}
