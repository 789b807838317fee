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

/**
 * A collection of jobs that must be started.
 */
public class ReplicationJobStartActions implements Iterable<ReplicationJobStartAction>, OpenSearchPluginDTO {

  private static final Logger LOG = Loggers.getLogger(ReplicationJobStartActions.class, "os-bpc-plugin");

  private final List<ReplicationJobStartAction> actions = new ArrayList<>();

  private String transactionId;

  /**
   * transactionId stays null until a public constructor sets it.
   */
  private ReplicationJobStartActions() {
    this.transactionId = null;
  }

  public ReplicationJobStartActions(String transactionId) {
    this.transactionId = transactionId;
  }

  public ReplicationJobStartActions(Map<String, Object> replicationJobActionsMap) {
    this();
    // The keys are checked before "entries" and "transactionId" are read. A missing transactionId
    // becomes null.
    checkForWellKnownKeys(replicationJobActionsMap);
    this.actions.addAll(MapUtil.getArrayValueAsListOfObjects(replicationJobActionsMap, "entries", ReplicationJobStartAction.class));
    this.transactionId = MapUtil.getValueAsString(replicationJobActionsMap, "transactionId", null);
  }

  private void checkForWellKnownKeys(Map<String, Object> map) {
    MapUtil.checkForWellKnownKeys(
            map,
            Set.of("entries", "transactionId")
    );
  }

  public ReplicationJobStartActions(StreamInput in) throws IOException {
    this();
    // Reads the list first and the optional id second, mirroring writeTo.
    this.actions.addAll(in.readList(ReplicationJobStartAction::new));
    this.transactionId = in.readOptionalString();
  }

  public void writeTo(StreamOutput out) throws IOException {
    out.writeList(this.actions);
    out.writeOptionalString(this.transactionId);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject();
    builder.startArray("entries");
    for (ReplicationJobStartAction action : this.actions) {
      action.toXContent(builder, params);
    }
    builder.endArray();
    // transactionId is written even when it is null. The "entries" and "transactionId" names must
    // match the map constructor.
    builder.field("transactionId", this.transactionId);
    return builder.endObject();
  }

  /**
   * Defines if the entries are empty.
   *
   * @return TRUE, if the inner list is empty, FALSE, otherwise.
   */
  public boolean isEmpty() {
    return actions.isEmpty();
  }

  /**
   * Return the number of entries inside this list.
   *
   * @return The size of this actions list.
   */
  public int size() {
    return actions.size();
  }

  /**
   * Return the amount of different server uuids that are affected.
   *
   * @return The amount of different server uuids that are affected.
   */
  public int getNumberOfAffectedServers() {
    // For example, (j1,s1), (j2,s1) and (j3,s2) give {s1, s2}, so the count is 2.
    return getAffectedServersUUIDs().size();
  }

  /**
   * Returns a list of all server uuids that are affected by the start actions.
   *
   * @return a set of all unique server uuids.
   */
  public Set<String> getAffectedServersUUIDs() {
    // A new set is built on each call, so changes to it do not affect the actions.
    Set<String> serverUUIDs = new HashSet<>();
    for (ReplicationJobStartAction action : actions) {
      serverUUIDs.add(action.getServerUUID());
    }
    return serverUUIDs;
  }

  /**
   * Add another action to the inner list when there is no replication job action entry for the same replication job.
   *
   * @param action The action that might be added.
   */
  public void add(ReplicationJobStartAction action) {
    // Null is ignored and the first action for a job id wins. A later action for the same job on
    // another server is dropped without notice. Each add scans the whole list.
    if (action != null && !existsForReplicationJobId(action.getReplicationJobId())) {
      this.actions.add(action);
    }
  }
  /**
   * Add a list of actions to the inner list when there is no replication job action entry for the same replication job.
   *
   * @param actions The list of actions that should be added.
   */
  public void addAll(List<ReplicationJobStartAction> actions) {
    if (actions != null) {
      for (ReplicationJobStartAction action : actions) {
        add(action);
      }
    }
  }

  /**
   * Return TRUE, if an entry for the given replication job id exists
   */
  public boolean existsForReplicationJobId(String replicationJobId) {
    return getByReplicationJobId(replicationJobId) != null;
  }

  /**
   * Try to find the entry that has the given {@code replicationJobId}.
   * If there is no entry for the given id, NULL is returned.
   * @param replicationJobId The replication job id that is searched for.
   * @return NULL when no entry for the given replication job id was found or the entry.
   */
  public ReplicationJobStartAction getByReplicationJobId(String replicationJobId) {
    // A null or empty id always yields null, so existsForReplicationJobId is false for it.
    if (!StringUtil.isNullOrEmpty(replicationJobId)) {
      for (ReplicationJobStartAction action : actions) {
        if (replicationJobId.equals(action.getReplicationJobId())) {
          return action;
        }
      }
    }
    return null;
  }

  /**
   * Return a list of actions that are affecting the server with the given server uuid.
   *
   * @param serverUUID The server uui that identifies the server.
   * @return A list of all actions that affect the server. If there isn't any entry, an empty list, is returned.
   */
  public List<ReplicationJobStartAction> getByServerUUID(String serverUUID) {
    List<ReplicationJobStartAction> result = new ArrayList<>();
    // A null or empty uuid yields an empty list. A new list is returned on every call.
    if (!StringUtil.isNullOrEmpty(serverUUID)) {
      for (ReplicationJobStartAction action : actions) {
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
  public Iterator<ReplicationJobStartAction> iterator() {
    return actions.iterator();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ReplicationJobStartActions that = (ReplicationJobStartActions) o;
    // The list comparison depends on order, so the same actions in a different order are not
    // equal.
    return Objects.equals(actions, that.actions) && Objects.equals(transactionId, that.transactionId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(actions, transactionId);
  }

  @Override
  public String toString() {
    return "ReplicationJobStartActions{" +
            "actions=" + actions +
            ", transactionId='" + transactionId + '\'' +
            '}';
  }
}
