/*
 * Declares the cluster action type for setting the master server, and ties its name to
 * MasterServerSetResponse's stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.masterserver;

import org.opensearch.action.ActionType;

public class MasterServerSetAction extends ActionType<MasterServerSetResponse> {

    public static final String NAME = "cluster:admin/bpc/masterserver";
    public static final MasterServerSetAction INSTANCE = new MasterServerSetAction();

    private MasterServerSetAction() {
        super(NAME, MasterServerSetResponse::new);
    }
}
