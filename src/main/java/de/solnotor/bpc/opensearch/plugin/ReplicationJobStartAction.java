package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * A single start action that defines the target server and the affected replication job.
 */
public class ReplicationJobStartAction implements OpenSearchPluginDTO {
  private final String replicationJobId;
  private final String serverUUID;

  public ReplicationJobStartAction(String replicationJobId, String serverUUID) {
    // Both values are required. Map input that lacks either key fails here, before the key check.
    Objects.requireNonNull(replicationJobId, "'replicationJobId' must not be null");
    Objects.requireNonNull(serverUUID, "'serverUUID' must not be null");
    this.replicationJobId = replicationJobId;
    this.serverUUID = serverUUID;
  }

  public ReplicationJobStartAction(Map<String, Object> map) {
    this(
            MapUtil.getValueAsString(map, "replicationJobId", null),
            MapUtil.getValueAsString(map, "serverUUID", null)
    );
    checkForWellKnownKeys(map);
  }

  private void checkForWellKnownKeys(Map<String, Object> map) {
    MapUtil.checkForWellKnownKeys(map, Set.of("replicationJobId", "serverUUID"));
  }

  /**
   * Uses non-optional reads, matching writeTo. Both values are never null after construction.
   */
  public ReplicationJobStartAction(StreamInput in) throws IOException {
    this.replicationJobId = in.readString();
    this.serverUUID = in.readString();
  }

  public void writeTo(StreamOutput out) throws IOException {
    out.writeString(replicationJobId);
    out.writeString(serverUUID);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject();
    builder.field("replicationJobId", this.replicationJobId);
    builder.field("serverUUID", this.serverUUID);
    return builder.endObject();
  }

  /**
   * Return the unique id of the replication job that might be affected.
   *
   * @return The id that should not be null.
   */
  public String getReplicationJobId() {
    return replicationJobId;
  }

  /**
   * Return the unique server uuid for the server which is responsible for this replication job.
   *
   * @return The server uuid, that should not be null any more.
   */
  public String getServerUUID() {
    return serverUUID;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ReplicationJobStartAction that = (ReplicationJobStartAction) o;
    // Both fields must match, while hashCode uses only the id. Actions for the same job on
    // different servers share a hash but are not equal.
    return replicationJobId.equals(that.replicationJobId)
            && serverUUID.equals(that.serverUUID);
  }

  /**
   * For this implementation the same hashcode is used as if only the replication job id is compared.
   *
   * @return The hash code that equals hash code of the replication job id.
   */
  @Override
  public int hashCode() {
    // This is consistent with equals, since equal actions always have the same job id.
    return Objects.hash(replicationJobId);
  }

  @Override
  public String toString() {
    return "ReplicationJobStartAction{" +
            "replicationJobId='" + replicationJobId + '\'' +
            ", serverUUID='" + serverUUID + '\'' +
            '}';
  }
}
