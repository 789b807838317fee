/*
 * Has the same shape as the all-jobs variant, but with its own type and the per-job action DTO,
 * which is also stored under "refreshLookupJoinsAction" for the parent class to write out.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;

public class RefreshLookupJoinsOfReplicationJobWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "refresh_lookup_joins_of_replication_job";

    public RefreshLookupJoinsOfReplicationJobWebsocketMessage(ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
        super(TYPE);
        field("refreshLookupJoinsAction", refreshLookupJoinsAction);
    }
}
