/*
 * Records a server's acknowledgement of a stop, start, forced start or restart action on a
 * replication job, together with a transaction id and the time it was sent. It is built from
 * values, from a parsed JSON map or from a stream, and the stream format allows each field to be
 * null. The JSON key for the timestamp is sendedAt in both directions, while the field is named
 * sendedAtInUtc.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.TimestampUtil;

import java.io.IOException;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.opensearch.core.common.Strings;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * A server acknowledged an action on a replication job.
 */
public class ReplicationJobActionAcknowledgementDTO implements OpenSearchPluginDTO {

    /**
     * Names are parsed from JSON without regard to case and are written back in upper case.
     */
    public enum ReplicationJobAction {
        STOP,
        START,
        FORCED_START,
        RESTART
    }

    private final String replicationJobId;
    private final String acknowledgedOnServerUUID;
    private final ReplicationJobAction action;
    private final String transactionId;
    private final Instant sendedAtInUtc;

    public ReplicationJobActionAcknowledgementDTO(String replicationJobId, String acknowledgedOnServerUUID, ReplicationJobAction action, String transactionId, Instant sendedAtInUtc) {
        this.replicationJobId = replicationJobId;
        this.acknowledgedOnServerUUID = acknowledgedOnServerUUID;
        this.action = action;
        this.transactionId = transactionId;
        this.sendedAtInUtc = sendedAtInUtc;
    }

    public ReplicationJobActionAcknowledgementDTO(Map<String, Object> map) {
        // The accepted timestamp key is sendedAt, which matches toXContent rather than the field
        // name.
        MapUtil.checkForWellKnownKeys(map, Set.of("replicationJobId", "acknowledgedOnServerUUID", "action", "transactionId", "sendedAt"));
        this.replicationJobId = MapUtil.getValueAsString(map, "replicationJobId", null);
        this.acknowledgedOnServerUUID = MapUtil.getValueAsString(map, "acknowledgedOnServerUUID", null);
        String actionName = MapUtil.getValueAsString(map, "action", null);
        // An absent action stays null. Otherwise "forced_start" becomes FORCED_START, and an
        // unknown name makes valueOf throw an IllegalArgumentException.
        this.action = actionName == null ? null : ReplicationJobAction.valueOf(actionName.toUpperCase(Locale.ROOT));
        this.transactionId = MapUtil.getValueAsString(map, "transactionId", null);
        // Read through MapUtil.getValueAsInstant with null passed as the default.
        this.sendedAtInUtc = MapUtil.getValueAsInstant(map, "sendedAt", null);
    }

    public ReplicationJobActionAcknowledgementDTO(StreamInput in) throws IOException {
        this.replicationJobId = in.readOptionalString();
        this.acknowledgedOnServerUUID = in.readOptionalString();
        // The leading boolean is the presence flag that writeTo writes before the enum. The read
        // order of all fields must match writeTo.
        this.action = in.readBoolean() ? in.readEnum(ReplicationJobAction.class) : null;
        this.transactionId = in.readOptionalString();
        this.sendedAtInUtc = in.readOptionalInstant();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(replicationJobId);
        out.writeOptionalString(acknowledgedOnServerUUID);
        // The flag comes first, and the enum follows only when it is present, so a null action
        // never reaches writeEnum.
        out.writeBoolean(action != null);
        if (action != null) {
            out.writeEnum(action);
        }
        out.writeOptionalString(transactionId);
        // The optional form carries its own presence flag, so a null timestamp round-trips.
        out.writeOptionalInstant(sendedAtInUtc);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("replicationJobId", replicationJobId);
        builder.field("acknowledgedOnServerUUID", acknowledgedOnServerUUID);
        // A null action is written as a JSON null under the action key.
        builder.field("action", action == null ? null : action.name());
        builder.field("transactionId", transactionId);
        // TimestampUtil turns the instant into an ISO instant string under the same key that the
        // map constructor reads.
        builder.field("sendedAt", TimestampUtil.formatAsIsoInstantString(sendedAtInUtc));
        builder.endObject();
        return builder;
    }

    public String getReplicationJobId() {
        return replicationJobId;
    }

    public String getAcknowledgedOnServerUUID() {
        return acknowledgedOnServerUUID;
    }

    public ReplicationJobAction getAction() {
        return action;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
