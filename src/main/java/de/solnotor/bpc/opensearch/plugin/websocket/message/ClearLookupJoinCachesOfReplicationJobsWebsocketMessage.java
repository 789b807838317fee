/*
 * An outgoing message of type clear_lookup_join_caches_of_replication_jobs that carries the DTO in
 * the field clearLookupJoinCachesAction.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;

public class ClearLookupJoinCachesOfReplicationJobsWebsocketMessage extends OutgoingWebsocketMessage {

    public static final String TYPE = "clear_lookup_join_caches_of_replication_jobs";

    public ClearLookupJoinCachesOfReplicationJobsWebsocketMessage(ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesAction) {
        super(TYPE);
        field("clearLookupJoinCachesAction", clearLookupJoinCachesAction);
    }
}
