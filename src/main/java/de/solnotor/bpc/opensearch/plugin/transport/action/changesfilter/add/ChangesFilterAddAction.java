/*
 * Declares the cluster action type for adding a changes filter on the targeted nodes, and ties its
 * name to ChangesFilterAddResponse's stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.add;

import org.opensearch.action.ActionType;

public class ChangesFilterAddAction extends ActionType<ChangesFilterAddResponse> {

    public static final String NAME = "cluster:admin/bpc/changesfilter/add";
    public static final ChangesFilterAddAction INSTANCE = new ChangesFilterAddAction();

    private ChangesFilterAddAction() {
        super(NAME, ChangesFilterAddResponse::new);
    }
}
