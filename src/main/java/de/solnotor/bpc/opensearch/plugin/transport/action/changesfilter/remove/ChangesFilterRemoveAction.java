/*
 * Declares the cluster action type for removing a changes filter on the targeted nodes, and ties
 * its name to ChangesFilterRemoveResponse's stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.remove;

import org.opensearch.action.ActionType;

public class ChangesFilterRemoveAction extends ActionType<ChangesFilterRemoveResponse> {

    public static final String NAME = "cluster:admin/bpc/changesfilter/remove";
    public static final ChangesFilterRemoveAction INSTANCE = new ChangesFilterRemoveAction();

    private ChangesFilterRemoveAction() {
        super(NAME, ChangesFilterRemoveResponse::new);
    }
}
