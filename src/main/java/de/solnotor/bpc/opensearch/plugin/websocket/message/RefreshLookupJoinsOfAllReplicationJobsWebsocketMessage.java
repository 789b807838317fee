/*
 * Builds the outgoing message that refreshes the lookup joins of all replication jobs. The action
 * DTO is stored under "refreshLookupJoinsAction" and is turned into JSON, after the type, by the
 * parent class.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;

public class RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "refresh_lookup_joins_of_all_replication_jobs";

    public RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
        super(TYPE);
        field("refreshLookupJoinsAction", refreshLookupJoinsAction);
    }
}
