/*
 * Checks the static recognise-and-create pair of each message type a BPC server sends. MESSAGES
 * holds one sample text per type; each text must be recognised by its own type's
 * canBeCreatedFromMessage and by no other, and createFromMessage must build an instance of exactly
 * that class. Texts that are not typed JSON objects must be recognised by no type, and typed texts
 * lacking fields must be rejected with IllegalArgumentException.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The messages a BPC server sends: WebSocket.onMessage hands each text to the first type that
 * recognises it, so each must be recognised only as itself.
 */
public class ReceivedWebsocketMessagesTest {

    /**
     * Tail shared by the four acknowledgement samples: its leading quote closes the type value
     * each sample opens, so prefix plus tail is one complete JSON object.
     */
    private static final String ACKNOWLEDGEMENT = "\",\"jobId\":\"j1\",\"serverUUID\":\"s1\",\"transactionId\":\"t1\",\"sendedAt\":\"2024-05-01T10:00:00Z\"}";

    private static final Map<Class<?>, String> MESSAGES = new LinkedHashMap<>();

    static {
        MESSAGES.put(ServerStateInfoWebsocketMessage.class, "{\"type\":\"server_state_info\",\"serverStateInfo\":{\"serverUUID\":\"s1\"}}");
        MESSAGES.put(ServerLoadedModulesWebsocketMessage.class, "{\"type\":\"server_loaded_modules\",\"serverLoadedModules\":[\"a\"]}");
        MESSAGES.put(ReplicationJobStatsResponseWebsocketMessage.class, "{\"type\":\"replication_job_stats_response\",\"communicationId\":\"c1\","
                + "\"replicationJobStats\":{\"serverUUID\":\"s1\",\"replicationJobs\":[{\"id\":\"j1\"}]}}");
        MESSAGES.put(ReplicationJobStopAcknowledgementWebsocketMessage.class, "{\"type\":\"replication_job_stop_acknowledgement" + ACKNOWLEDGEMENT);
        MESSAGES.put(ReplicationJobStartAcknowledgementWebsocketMessage.class, "{\"type\":\"replication_job_start_acknowledgement" + ACKNOWLEDGEMENT);
        MESSAGES.put(ReplicationJobForcedStartAcknowledgementWebsocketMessage.class, "{\"type\":\"replication_job_forced_start_acknowledgement" + ACKNOWLEDGEMENT);
        MESSAGES.put(ReplicationJobRestartAcknowledgementWebsocketMessage.class, "{\"type\":\"replication_job_restart_acknowledgement" + ACKNOWLEDGEMENT);
        MESSAGES.put(BackupJobInfosResponseWebsocketMessage.class, "{\"type\":\"backup_job_infos_response\",\"communicationId\":\"c1\","
                + "\"backupJobInfos\":{\"serverUUID\":\"s1\",\"entries\":[]}}");
        // The three broadcast types share the start broadcast_to, so a type matching by prefix
        // would recognise another's sample and fail the cross check.
        MESSAGES.put(BroadcastToAllWebsocketMessage.class, "{\"type\":\"broadcast_to_all\",\"message\":\"hi\"}");
        MESSAGES.put(BroadcastToAllExceptSenderWebsocketMessage.class, "{\"type\":\"broadcast_to_all_except_sender\",\"message\":\"hi\"}");
        MESSAGES.put(BroadcastToWebsocketMessage.class, "{\"type\":\"broadcast_to\",\"receivers\":[\"s2\"],\"message\":\"hi\"}");
    }

    private static boolean recognises(Class<?> type, String message) throws Exception {
        // Both methods are static, so the reflective invoke gets a null receiver.
        return (Boolean) type.getMethod("canBeCreatedFromMessage", String.class).invoke(null, message);
    }

    private static Object create(Class<?> type, String message) throws Exception {
        try {
            return type.getMethod("createFromMessage", String.class).invoke(null, message);
        } catch (InvocationTargetException ex) {
            // Unwrapping the cause lets assertThrows see the exception createFromMessage threw
            // rather than the reflection wrapper.
            throw (Exception) ex.getCause();
        }
    }

    @Test
    public void eachTypeIsRecognisedOnlyAsItself() throws Exception {
        for (Map.Entry<Class<?>, String> message : MESSAGES.entrySet()) {
            for (Class<?> type : MESSAGES.keySet()) {
                // With eleven samples this checks all 121 pairs; only the pairs where the type is
                // the sample's own may answer true.
                assertEquals(type.getSimpleName() + " for " + message.getValue(), type == message.getKey(), recognises(type, message.getValue()));
            }
            assertEquals(message.getKey(), create(message.getKey(), message.getValue()).getClass());
        }
    }

    @Test
    public void otherTextIsRecognisedAsNoTypeAndMissingFieldsAreRejected() throws Exception {
        // Plain text, a JSON array and an object without type cover input that is not JSON, not an
        // object, and has no type to match.
        for (String text : List.of("hello", "[\"broadcast_to_all\"]", "{\"message\":\"hi\"}")) {
            for (Class<?> type : MESSAGES.keySet()) {
                assertFalse(type.getSimpleName() + " for " + text, recognises(type, text));
            }
        }
        // Each text has a valid type but lacks fields of its full form: receivers here, and
        // serverUUID, transactionId and sendedAt below.
        assertThrows(IllegalArgumentException.class, () -> create(BroadcastToWebsocketMessage.class, "{\"type\":\"broadcast_to\",\"message\":\"hi\"}"));
        assertThrows(IllegalArgumentException.class,
                () -> create(ReplicationJobStopAcknowledgementWebsocketMessage.class, "{\"type\":\"replication_job_stop_acknowledgement\",\"jobId\":\"j1\"}"));
    }
}
