/*
 * Declares the cluster action type for removing all changes filters on the targeted nodes, and
 * ties its name to ChangesFilterRemoveAllResponse's stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.removeall;

import org.opensearch.action.ActionType;

public class ChangesFilterRemoveAllAction extends ActionType<ChangesFilterRemoveAllResponse> {

    public static final String NAME = "cluster:admin/bpc/changesfilter/removeall";
    public static final ChangesFilterRemoveAllAction INSTANCE = new ChangesFilterRemoveAllAction();

    private ChangesFilterRemoveAllAction() {
        super(NAME, ChangesFilterRemoveAllResponse::new);
    }
}
