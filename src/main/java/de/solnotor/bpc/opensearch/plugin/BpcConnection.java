/*
 * Holds what a node knows about one websocket connection: the node name, the websocket id, an
 * optional live WebSocket, optional server state and loaded modules, and a modification time.
 * Instances come from a node and id, from a live socket, from a parsed map (via fromXContent) or
 * from a transport stream. The live socket is left out by writeTo and toXContent, so the map and
 * stream constructors always yield a null webSocket until setWebSocket attaches one. The two
 * setters bump modifiedAtInUtc only on a real change and report whether one happened.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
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

public class BpcConnection implements OpenSearchPluginDTO {
  private static final Logger LOG = Loggers.getLogger(BpcConnection.class, "os-bpc-plugin");
  private String connectedNode;
  private String websocketId;
  private WebSocket webSocket;
  private ServerStateInfoDTO serverStateInfo;
  private LoadedModulesDTO serverLoadedModules;
  /**
   * Set at construction and refreshed only by the two change-detecting setters; in XContent it
   * appears under the key "modifiedAt".
   */
  private Instant modifiedAtInUtc;

  private BpcConnection() {
  }

  public BpcConnection(String connectedNode, String websocketId) {
    Objects.requireNonNull(connectedNode, "'connectedNode' must not be null");
    Objects.requireNonNull(websocketId, "'websocketId' must not be null");
    this.connectedNode = connectedNode;
    this.websocketId = websocketId;
    this.webSocket = null;
    this.serverStateInfo = null;
    this.serverLoadedModules = null;
    this.modifiedAtInUtc = TimestampUtil.nowInUtc();
  }

  public BpcConnection(String connectedNode, WebSocket webSocket) {
    Objects.requireNonNull(connectedNode, "'connectedNode' must not be null");
    Objects.requireNonNull(webSocket, "'webSocket' must not be null");
    this.connectedNode = connectedNode;
    // The id is taken from the socket, so the stored id and the attached socket always agree.
    this.websocketId = webSocket.getId();
    this.webSocket = webSocket;
    this.serverStateInfo = null;
    this.serverLoadedModules = null;
    this.modifiedAtInUtc = TimestampUtil.nowInUtc();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public BpcConnection(Map<String, Object> map) {
    // Keys are checked against the five names that toXContent writes before any value is read.
    checkForWellKnownKeys(map);
    // A missing key yields null here, whereas both other public constructors reject a null node or
    // id.
    this.connectedNode = MapUtil.getValueAsString(map, "connectedNode", null);
    this.websocketId = MapUtil.getValueAsString(map, "websocketId", null);
    this.webSocket = null;
    // A nested value is used only if it has the expected shape, a map for state info and a list
    // for modules; any other value, or an absent key, leaves the field null.
    this.serverStateInfo = map.get("serverStateInfo") instanceof Map
        ? new ServerStateInfoDTO((Map) map.get("serverStateInfo"))
        : null;
    this.serverLoadedModules = map.get("serverLoadedModules") instanceof List
        ? new LoadedModulesDTO((List) map.get("serverLoadedModules"))
        : null;
    // Without a "modifiedAt" entry the time of parsing is used instead.
    this.modifiedAtInUtc = MapUtil.getValueAsInstant(map, "modifiedAt", TimestampUtil.nowInUtc());
  }

  private void checkForWellKnownKeys(Map<String, Object> map) {
    MapUtil.checkForWellKnownKeys(
        map, Set.of("connectedNode", "websocketId", "serverStateInfo", "serverLoadedModules", "modifiedAt")
    );
  }

  public BpcConnection(StreamInput in) throws IOException {
    this.connectedNode = in.readString();
    this.websocketId = in.readString();
    this.webSocket = null;
    // These reads pair with writeOptionalWriteable in writeTo, which writes a presence flag before
    // each optional value.
    this.serverStateInfo = in.readOptionalWriteable(ServerStateInfoDTO::new);
    this.serverLoadedModules = in.readOptionalWriteable(LoadedModulesDTO::new);
    this.modifiedAtInUtc = in.readInstant();
  }

  @Override
  public void writeTo(StreamOutput out) throws IOException {
    // Field order must match the StreamInput constructor exactly, or every later field is read
    // from the wrong bytes.
    out.writeString(connectedNode);
    out.writeString(websocketId);
    out.writeOptionalWriteable(serverStateInfo);
    out.writeOptionalWriteable(serverLoadedModules);
    out.writeInstant(modifiedAtInUtc);
  }

  @Override
  public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
    builder.startObject();
    builder.field("connectedNode", connectedNode);
    builder.field("websocketId", websocketId);
    // Null optional fields are omitted rather than written as null, and the map constructor turns
    // their absence back into null.
    if (serverStateInfo != null) {
      builder.field("serverStateInfo", serverStateInfo, params);
    }
    if (serverLoadedModules != null) {
      builder.field("serverLoadedModules", serverLoadedModules, params);
    }
    // The instant is written as an ISO string under "modifiedAt", the key the map constructor
    // reads it back from.
    builder.field("modifiedAt", TimestampUtil.formatAsIsoInstantString(modifiedAtInUtc));
    builder.endObject();
    return builder;
  }

  public static BpcConnection fromXContent(XContentParser parser) throws IOException {
    // Reads the parser's current object into a map and hands it to the map constructor, so the
    // same key checks and defaults apply.
    return new BpcConnection(parser.map());
  }

  public String getConnectedNode() {
    return connectedNode;
  }

  public String getWebsocketId() {
    return websocketId;
  }

  public WebSocket getWebSocket() {
    return webSocket;
  }

  public void setWebSocket(WebSocket webSocket) {
    this.webSocket = webSocket;
  }

  public boolean hasServerStateInfo() {
    return serverStateInfo != null;
  }

  public ServerStateInfoDTO getServerStateInfo() {
    return serverStateInfo;
  }

  /**
   * Returns false and keeps the timestamp when both values are null or equal; any other case,
   * including clearing a present value with null, stores it, refreshes the timestamp and returns
   * true.
   */
  public boolean setServerStateInfo(ServerStateInfoDTO serverStateInfo) {
    if (this.serverStateInfo == null && serverStateInfo == null) return false;
    if (this.serverStateInfo != null && serverStateInfo != null && this.serverStateInfo.equals(serverStateInfo))
      return false;
    this.serverStateInfo = serverStateInfo;
    this.modifiedAtInUtc = TimestampUtil.nowInUtc();
    return true;
  }

  public boolean hasServerLoadedModules() {
    // Unlike hasServerStateInfo, a present but empty module list counts as absent.
    return serverLoadedModules != null && !serverLoadedModules.isEmpty();
  }

  public LoadedModulesDTO getServerLoadedModules() {
    return serverLoadedModules;
  }

  /**
   * Same change rule as setServerStateInfo: equal or both-null input changes nothing and returns
   * false.
   */
  public boolean setServerLoadedModules(LoadedModulesDTO serverLoadedModules) {
    if (this.serverLoadedModules == null && serverLoadedModules == null) return false;
    if (this.serverLoadedModules != null && serverLoadedModules != null &&
        this.serverLoadedModules.equals(serverLoadedModules))
      return false;
    this.serverLoadedModules = serverLoadedModules;
    this.modifiedAtInUtc = TimestampUtil.nowInUtc();
    return true;
  }

  public Instant getModifiedAtInUtc() {
    return modifiedAtInUtc;
  }

  public LocalDateTime getModifiedAtInLocalDateTime() {
    return TimestampUtil.asLocalDateTime(modifiedAtInUtc);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BpcConnection that = (BpcConnection) o;
    // Equality covers all six fields, including the socket and the timestamp, so a copy read back
    // from a stream differs from an original that holds a socket.
    return Objects.equals(connectedNode, that.connectedNode) &&
        Objects.equals(websocketId, that.websocketId) &&
        Objects.equals(webSocket, that.webSocket) &&
        Objects.equals(serverStateInfo, that.serverStateInfo) &&
        Objects.equals(serverLoadedModules, that.serverLoadedModules) &&
        Objects.equals(modifiedAtInUtc, that.modifiedAtInUtc);
  }

  @Override
  public int hashCode() {
    // Hashing uses only node and id; both are part of equals, so equal objects still get equal
    // hashes.
    return Objects.hash(connectedNode, websocketId);
  }

  @Override
  public String toString() {
    return "BpcConnection{" +
        "connectedNode='" + connectedNode + '\'' +
        ", websocketId='" + websocketId + '\'' +
        ", webSocket=" + webSocket +
        ", serverStateInfo=" + serverStateInfo +
        ", serverLoadedModules=" + serverLoadedModules +
        ", modifiedAtInUtc=" + modifiedAtInUtc +
        '}';
  }
}
