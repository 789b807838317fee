/*
 * Holds an ordered list of stop actions for replication jobs plus an optional transaction id. It
 * can be built empty with just a transaction id, from a parsed map, or from a transport stream.
 * add and addAll keep at most one action per non-empty replication job id by scanning the list
 * before appending, while the map and stream constructors take entries exactly as given. writeTo
 * and the stream constructor must keep the same order: action list first, then the optional
 * transaction id. toXContent writes the same "entries" and "transactionId" keys that the map
 * constructor reads.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

public class ReplicationJobStopActions implements Iterable<ReplicationJobStopAction>, OpenSearchPluginDTO {

    private static final Logger LOG = Loggers.getLogger(ReplicationJobStopActions.class, "os-bpc-plugin");

    private final List<ReplicationJobStopAction> actions = new ArrayList<>();
    private String transactionId;


    /**
     * Leaves transactionId null; the other constructors call it through this() and then fill the
     * fields.
     */
    private ReplicationJobStopActions() {
        this.transactionId = null;
    }

    public ReplicationJobStopActions(String transactionId) {
        this.transactionId = transactionId;
    }

    @SuppressWarnings({"unchecked"})
    public ReplicationJobStopActions(Map<String, Object> replicationJobActionsMap) {
        this();

        checkForWellKnownKeys(replicationJobActionsMap);

        // Entries are appended directly, not through add, so duplicate job ids in the input are
        // kept.
        this.actions.addAll(
                MapUtil.getArrayValueAsListOfObjects(replicationJobActionsMap, "entries", ReplicationJobStopAction.class)
        );
        // A missing "transactionId" key leaves the id null.
        this.transactionId = MapUtil.getValueAsString(replicationJobActionsMap, "transactionId", null);
    }

    private void checkForWellKnownKeys(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of(
                "entries",
                "transactionId"
        ));
    }

    public ReplicationJobStopActions(StreamInput in) throws IOException {
        this();

        // Reads in the exact order writeTo writes: list, then optional string.
        this.actions.addAll(
                in.readList(ReplicationJobStopAction::new)
        );
        this.transactionId = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeList(this.actions);
        out.writeOptionalString(this.transactionId);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.startArray("entries");
        for (ReplicationJobStopAction action : this.actions) {
            action.toXContent(builder, params);
        }
        builder.endArray();
        builder.field("transactionId", this.transactionId);
        builder.endObject();
        return builder;
    }

    public boolean isEmpty() {
        return this.actions.isEmpty();
    }

    public int size() {
        return this.actions.size();
    }

    /**
     * Counts distinct server UUIDs, so three actions on servers A, A and B give 2.
     */
    public int getNumberOfAffectedServers() {
        return getAffectedServersUUIDs().size();
    }

    public Set<String> getAffectedServersUUIDs() {
        // An action with a null server UUID contributes one null element, since HashSet accepts
        // null.
        Set<String> serverUUIDs = new HashSet<>();
        for (ReplicationJobStopAction action : this.actions) {
            serverUUIDs.add(action.getServerUUID());
        }
        return serverUUIDs;
    }

    public void add(ReplicationJobStopAction action) {
        // Null actions and actions whose job id is already present are dropped, so the first
        // action for an id wins. An action with a null or empty job id is never found by the
        // lookup and is therefore always appended.
        if (action != null && !existsForReplicationJobId(action.getReplicationJobId())) {
            this.actions.add(action);
        }
    }

    public void addAll(List<ReplicationJobStopAction> actions) {
        if (actions != null) {
            for (ReplicationJobStopAction action : actions) {
                add(action);
            }
        }
    }

    public boolean existsForReplicationJobId(String replicationJobId) {
        return getByReplicationJobId(replicationJobId) != null;
    }

    public ReplicationJobStopAction getByReplicationJobId(String replicationJobId) {
        // A null or empty id matches nothing and yields null.
        if (!StringUtil.isNullOrEmpty(replicationJobId)) {
            for (ReplicationJobStopAction action : this.actions) {
                if (replicationJobId.equals(action.getReplicationJobId())) {
                    return action;
                }
            }
        }
        return null;
    }

    public List<ReplicationJobStopAction> getByServerUUID(String serverUUID) {
        List<ReplicationJobStopAction> result = new ArrayList<>();
        // A null or empty serverUUID yields an empty list, never null.
        if (!StringUtil.isNullOrEmpty(serverUUID)) {
            for (ReplicationJobStopAction action : this.actions) {
                if (serverUUID.equals(action.getServerUUID())) {
                    result.add(action);
                }
            }
        }
        return result;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public Iterator<ReplicationJobStopAction> iterator() {
        // Returns the backing list's own iterator, so remove() through it changes this object.
        return this.actions.iterator();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationJobStopActions that = (ReplicationJobStopActions) o;
        // List equality is positional, so the same actions in a different order compare unequal.
        return Objects.equals(actions, that.actions)
                && Objects.equals(transactionId, that.transactionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(actions, transactionId);
    }

    @Override
    public String toString() {
        return "ReplicationJobStopActions{" +
                "actions=" + actions +
                ", transactionId='" + transactionId + '\'' +
                '}';
    }

}
