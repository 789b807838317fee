/*
 * Declares the action type for a manual tailsync start, with its name and response reader.
 */
package de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.tailsyncstart;

import org.opensearch.action.ActionType;

public class TailsyncManualStartAction extends ActionType<TailsyncManualStartResponse> {

    public static final String NAME = "cluster:admin/bpc/replication/job/tailsyncstart";
    /**
     * Sole instance; the transport handler uses the same NAME.
     */
    public static final TailsyncManualStartAction INSTANCE = new TailsyncManualStartAction();

    private TailsyncManualStartAction() {
        super(NAME, TailsyncManualStartResponse::new);
    }
}
