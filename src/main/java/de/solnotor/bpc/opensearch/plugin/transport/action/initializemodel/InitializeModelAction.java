/*
 * Declares the cluster action type for initializing the plugin model on the targeted nodes, and
 * ties it to InitializeModelResponse's stream constructor.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.initializemodel;

import org.opensearch.action.ActionType;

public class InitializeModelAction extends ActionType<InitializeModelResponse> {

    public static final String NAME = "cluster:admin/bpc/initializemodel";
    public static final InitializeModelAction INSTANCE = new InitializeModelAction();

    private InitializeModelAction() {
        super(NAME, InitializeModelResponse::new);
    }
}
