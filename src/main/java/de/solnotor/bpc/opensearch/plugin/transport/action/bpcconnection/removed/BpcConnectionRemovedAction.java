/*
 * Names the action that announces a removed BPC connection, and registers
 * BpcConnectionRemovedResponse's stream constructor as its response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.removed;

import org.opensearch.action.ActionType;

public class BpcConnectionRemovedAction extends ActionType<BpcConnectionRemovedResponse> {

    public static final String NAME = "cluster:admin/bpc/bpcconnection/removed";
    public static final BpcConnectionRemovedAction INSTANCE = new BpcConnectionRemovedAction();

    private BpcConnectionRemovedAction() {
        super(NAME, BpcConnectionRemovedResponse::new);
    }
}
