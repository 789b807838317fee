/*
 * Builds the outgoing manual-start message for tailsync. The action DTO is stored under
 * "manualStartAction" and is written out by the parent class.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.TailsyncManualStartActionDTO;

public class TailsyncManualStartWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "tailsync_manual_start";

    public TailsyncManualStartWebsocketMessage(TailsyncManualStartActionDTO manualStartAction) {
        super(TYPE);
        field("manualStartAction", manualStartAction);
    }
}
