/*
 * Names the action that announces an added or updated BPC connection, and registers
 * BpcConnectionAddedOrUpdatedResponse's stream constructor as its response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.addedorupdated;

import org.opensearch.action.ActionType;

public class BpcConnectionAddedOrUpdatedAction extends ActionType<BpcConnectionAddedOrUpdatedResponse> {

    public static final String NAME = "cluster:admin/bpc/bpcconnection/addedorupdated";
    public static final BpcConnectionAddedOrUpdatedAction INSTANCE = new BpcConnectionAddedOrUpdatedAction();

    private BpcConnectionAddedOrUpdatedAction() {
        super(NAME, BpcConnectionAddedOrUpdatedResponse::new);
    }
}
