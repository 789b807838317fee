/*
 * Declares the cluster action type that relays an index operation to other nodes, and ties it to
 * IndexOperationResponse's stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.indexoperation;

import org.opensearch.action.ActionType;

public class IndexOperationAction extends ActionType<IndexOperationResponse> {

    public static final String NAME = "cluster:admin/bpc/indexoperation";
    public static final IndexOperationAction INSTANCE = new IndexOperationAction();

    private IndexOperationAction() {
        super(NAME, IndexOperationResponse::new);
    }
}
