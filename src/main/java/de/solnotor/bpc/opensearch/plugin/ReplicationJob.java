package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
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
import org.opensearch.core.xcontent.XContentParser;

/**
 * The Replication job describes a single configured replication.
 */
public class ReplicationJob implements OpenSearchPluginDTO {

  private static final Logger LOG = Loggers.getLogger(ReplicationJob.class, "os-bpc-plugin");

  /**
   * The XContent form stores the name, but the stream form stores the ordinal. Reordering or
   * inserting constants changes what other nodes decode, so new values go at the end.
   */
  public enum State {
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
  }

  private final String id;
  private boolean enabled;
  private int settingsHash;
  private String serverUUID;
  private State state;
  private long lastModifiedTimestamp;

  /**
   * nanoTime is monotonic but has an arbitrary origin. Values are only comparable within one JVM
   * and are not wall-clock times.
   */
  public static long currentTimestamp() {
    return System.nanoTime();
  }

  /**
   * Create a copy of the given job.
   *
   * @param fromJob the job that will be copied.
   */
  public ReplicationJob(ReplicationJob fromJob) {
    // Goes through the validating constructor, so the rules for disabled jobs are applied again to
    // the copy.
    this(fromJob.id, fromJob.enabled, fromJob.settingsHash, fromJob.serverUUID, fromJob.state, fromJob.lastModifiedTimestamp);
  }

  public ReplicationJob(Map<String, Object> replicationJobData) {
    // Missing keys default as follows: enabled becomes true, state becomes STOPPED, and the
    // timestamp becomes now. A missing settingsHash becomes null and is rejected below. An unknown
    // state name makes valueOf throw IllegalArgumentException.
    this(
            MapUtil.getValueAsString(replicationJobData, "id", null),
            MapUtil.getValueAsBoolean(replicationJobData, "enabled", true),
            MapUtil.getValueAsInteger(replicationJobData, "settingsHash", null),
            MapUtil.getValueAsString(replicationJobData, "serverUUID", null),
            ReplicationJob.State.valueOf(MapUtil.getValueAsString(replicationJobData, "state", ReplicationJob.State.STOPPED.toString())),
            MapUtil.getValueAsLong(replicationJobData, "lastModifiedTimestamp", currentTimestamp())
    );
    // The key set must match the keys read above and written by toXContent.
    checkForWellKnownKeys(replicationJobData);
  }

  private void checkForWellKnownKeys(Map<String, Object> map) {
    MapUtil.checkForWellKnownKeys(
            map,
            Set.of("id", "enabled", "settingsHash", "serverUUID", "state", "lastModifiedTimestamp")
    );
  }

  /**
   * Constructor for initial state only!
   *
   * @param id           The id of the job. This must be a unique identifier.
   * @param enabled      Status flag that describes if the job is active.
   * @param settingsHash The current hash of the settings
   */
  public ReplicationJob(String id, boolean enabled, int settingsHash) {
    this(id, enabled, settingsHash, null, State.STOPPED, currentTimestamp());
  }

  /**
   * Constructor for settings in different states
   *
   * @param id           The id of the job. This must be a unique identifier.
   * @param enabled      Status flag that describes if the job is active.
   * @param settingsHash The current hash of the settings
   * @param serverUUID   The server uuid on which this is currently running or will be started.
   * @param state        The current state of the replication
   */
  public ReplicationJob(String id, boolean enabled, Integer settingsHash, String serverUUID, State state) {
    this(id, enabled, settingsHash, serverUUID, state, currentTimestamp());
  }

  /**
   * The private constructor that is used for all publicly visible constructors.
   * @param id                    The id of the job. This must be a unique identifier.
   * @param enabled               Status flag that describes if the job is active.
   * @param settingsHash          The current hash of the settings
   * @param serverUUID            The server uuid on which this is currently running or will be started.
   * @param state                 The current state of the replication
   * @param lastModifiedTimestamp The timestamp when the last modification happened.
   */
  private ReplicationJob(String id, boolean enabled, Integer settingsHash, String serverUUID, State state, long lastModifiedTimestamp) {
    if (StringUtil.isNullOrEmpty(id)) {
      throw new NullPointerException("The 'id' cannot be null or empty");
    }
    // settingsHash is boxed here so that a null can be rejected before it is unboxed into the int
    // field.
    Objects.requireNonNull(settingsHash, "settingsHash must not be null");
    this.id = id;
    this.enabled = enabled;
    this.settingsHash = settingsHash;
    // A disabled job never keeps a server or a non-stopped state. For example, (enabled=false,
    // "s1", RUNNING) is stored as (null, STOPPED).
    this.serverUUID = (enabled ? serverUUID : null);
    this.state = (enabled ? state : State.STOPPED);
    this.lastModifiedTimestamp = lastModifiedTimestamp;
  }

  /**
   * (Stream)constructor
   *
   * @param in The input stream.
   * @throws IOException failed to read the given stream.
   */
  public ReplicationJob(StreamInput in) throws IOException {
    // Reads fields in exactly the order writeTo writes them. The enabled rule is not applied here,
    // so values arrive as written.
    this.id = in.readString();
    this.enabled = in.readBoolean();
    this.settingsHash = in.readInt();
    this.serverUUID = in.readOptionalString();
    this.state = in.readEnum(State.class);
    this.lastModifiedTimestamp = in.readLong();
  }

  public void writeTo(StreamOutput out) throws IOException {
    // The field order is the wire format shared with the stream constructor; both must change
    // together.
    out.writeString(this.id);
    out.writeBoolean(this.enabled);
    out.writeInt(this.settingsHash);
    out.writeOptionalString(this.serverUUID);
    out.writeEnum(this.state);
    out.writeLong(this.lastModifiedTimestamp);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject();

    builder.field("id", this.id);
    builder.field("enabled", this.enabled);
    builder.field("settingsHash", this.settingsHash);
    // serverUUID is written even when it is null.
    builder.field("serverUUID", this.serverUUID);
    // Uses name() so that valueOf in the map constructor can read it back.
    builder.field("state", this.state.name());
    builder.field("lastModifiedTimestamp", this.lastModifiedTimestamp);

    return builder.endObject();
  }

  /**
   * Create a replication job from the given XContent data.
   *
   * @param parser The data as XContent.
   * @return The parsed replication job.
   * @throws IOException An exception occurred during parsing.
   */
  public static ReplicationJob fromXContent(XContentParser parser) throws IOException {
    return new ReplicationJob(parser.map());
  }

  /**
   * The unique id that identifies this replication job.
   *
   * @return The unique id that must not be changed any more.
   */
  public String getId() {
    return this.id;
  }

  /**
   * Flag that defines if this job is currently enabled.
   *
   * @return TRUE, if the job is enabled, FALSE, otherwise.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Change the enable status.
   *
   * @param enabled Set the new state.
   */
  public void setEnabled(boolean enabled) {
    // The timestamp changes only on a real change. Re-setting the same value leaves it untouched.
    if (!Objects.equals(this.enabled, enabled)) {
      // enabled status has changed
      this.lastModifiedTimestamp = currentTimestamp();
    }
    this.enabled = enabled;
    // Disabling also clears the server and the state. Enabling does not restore either.
    if (!enabled) {
      setAsStopped();
    }
  }

  /**
   * The hash of the current settings.
   *
   * @return The hash value.
   */
  public int getSettingsHash() {
    return settingsHash;
  }

  /**
   * Sets the hash value for the current settings
   *
   * @param settingsHash The new hash value.
   */
  public void setSettingsHash(int settingsHash) {
    if (!Objects.equals(this.settingsHash, settingsHash)) {
      this.lastModifiedTimestamp = currentTimestamp();
    }
    this.settingsHash = settingsHash;
  }

  /**
   * Return the server UUID of the server on which this job is currently running or will be started.
   *
   * @return The server UUID. can be null.
   */
  public String getServerUUID() {
    return serverUUID;
  }

  /**
   * Sets the server UUID.
   *
   * @param serverUUID The new server uuid.
   */
  public void setServerUUID(String serverUUID) {
    if (!Objects.equals(this.serverUUID, serverUUID)) {
      this.lastModifiedTimestamp = currentTimestamp();
    }
    this.serverUUID = serverUUID;
  }

  /**
   * Return the current state of the replication job.
   *
   * @return The state of the job.
   */
  public State getState() {
    return state;
  }

  /**
   * Return true, when the job state is either {@code STARTING} or {@code RUNNING} and
   * the server uuid is not null or empty.
   *
   * @return TRUE, if the job is running somewhere on a node, FALSE, otherwise.
   */
  public boolean isRunningOnSomeServer() {
    // STOPPING does not count as running, even though it keeps the server uuid.
    return isInState(List.of(State.STARTING, State.RUNNING)) && !StringUtil.isNullOrEmpty(this.serverUUID);
  }

  /**
   * Return TRUE, when the state of this replication job equals the given state.
   *
   * @param state The desired state.
   * @return TRUE, if the replication job is in the requested state, FALSE, otherwise.
   */
  public boolean isInState(State state) {
    return state == this.state;
  }

  /**
   * Check if the current replication job matches at least one of the given states.
   *
   * @param states A list of states. May be null.
   * @return TRUE, if the current replication job is in one of the given states, FALSE, otherwise.
   */
  public boolean isInState(List<State> states) {
    if (states != null) {
      for (ReplicationJob.State state : states) {
        if (state == this.state) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Sets the current state to be stopped and the server uuid to be empty.
   */
  public void setAsStopped() {
    // The timestamp changes only if the job was not already stopped with no server.
    if (!Objects.equals(this.state, State.STOPPED) || this.serverUUID != null) {
      this.lastModifiedTimestamp = currentTimestamp();
    }
    this.state = State.STOPPED;
    this.serverUUID = null;
  }

  /**
   * Sets the current state to be running on the given server.
   * If the server uuid is NULL or empty, the {@link #setAsStopped()} will be invoked instead.
   *
   * @param serverUUID The server on which the job is running.
   */
  public void setAsRunningOnServer(String serverUUID) {
    // A null or empty server means the job is treated as stopped rather than running nowhere.
    if (StringUtil.isNullOrEmpty(serverUUID)) {
      setAsStopped();
    } else {
      if (!Objects.equals(this.state, State.RUNNING) || !Objects.equals(this.serverUUID, serverUUID)) {
        this.lastModifiedTimestamp = currentTimestamp();
      }
      this.state = State.RUNNING;
      this.serverUUID = serverUUID;
    }
  }

  /**
   * Sets the current state to stop requested but still using the current server uuid.
   */
  public void setStateToStopRequested() {
    // The server uuid is kept so that the node still running the job can be found.
    if (!Objects.equals(this.state, State.STOPPING)) {
      this.lastModifiedTimestamp = currentTimestamp();
    }
    this.state = State.STOPPING;
  }

  /**
   * Sets the current state to start requested with the new server uuid. If the server uuid is NULL or empty, the
   * {@link #setAsStopped()} will be invoked instead.
   *
   * @param serverUUID The server on which the job will be started.
   */
  public void setStateToStartRequested(String serverUUID) {
    if (StringUtil.isNullOrEmpty(serverUUID)) {
      setAsStopped();
    } else {
      if (!Objects.equals(this.state, State.STARTING) || !Objects.equals(this.serverUUID, serverUUID)) {
        this.lastModifiedTimestamp = currentTimestamp();
      }
      this.state = State.STARTING;
      this.serverUUID = serverUUID;
    }
  }

  public long getLastModifiedTimestamp() {
    return lastModifiedTimestamp;
  }

  /**
   * Compare the entries and return TRUE, if all entries are identical.
   *
   * @param o The object that should be compared.
   * @return TRUE, if the given object is identical to the current settings instance, FALSE, otherwise.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ReplicationJob that = (ReplicationJob) o;
    // Includes lastModifiedTimestamp, so two copies that differ only in modification time are not
    // equal.
    return enabled == that.enabled && settingsHash == that.settingsHash && lastModifiedTimestamp == that.lastModifiedTimestamp && Objects.equals(id, that.id) && Objects.equals(serverUUID, that.serverUUID) && state == that.state;
  }

  /**
   * When the job is stored within a map, the equals and hashcode is important to use an
   * unique identifier.
   *
   * @return The hasCode identifier by using the replication job id.
   */
  @Override
  public int hashCode() {
    // Uses only the id. This stays consistent with equals because equal jobs always share an id.
    return Objects.hash(id);
  }

  @Override
  public String toString() {
    return "ReplicationJob{" +
            "id='" + id + '\'' +
            ", enabled=" + enabled +
            ", settingsHash=" + settingsHash +
            ", serverUUID='" + serverUUID + '\'' +
            ", state=" + state +
            ", lastModifiedTimestamp=" + lastModifiedTimestamp +
            '}';
  }
}
