/*
 * Wraps the whole nodes request, the DTO inside it included, so that each target node receives it.
 * The base node-request fields are written first and the wrapped request after them; the stream
 * constructor reads in that same order, with the caller supplying the reader for the concrete
 * request type.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action;

import java.io.IOException;

import org.opensearch.action.support.nodes.BaseNodeRequest;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.common.io.stream.Writeable;

/**
 * The part of a BpcNodesRequest that is sent to one node.
 */
public class BpcNodeRequest<R extends BpcNodesRequest<R, ?>> extends BaseNodeRequest {

    private final R request;

    public BpcNodeRequest(R request) {
        this.request = request;
    }

    public BpcNodeRequest(StreamInput in, Writeable.Reader<R> requestReader) throws IOException {
        super(in);
        this.request = requestReader.read(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        request.writeTo(out);
    }

    public R getRequest() {
        return request;
    }
}
