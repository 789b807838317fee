/*
 * An incoming answer that carries one server's backup job infos, rebuilt from received text. A
 * caller checks the type with canBeCreatedFromMessage before createFromMessage parses the text.
 * The parsed map supplies the communicationId and the nested backupJobInfos object, which the
 * DTO's map constructor reads. Both fields are final, so the message does not change after
 * creation, although the DTO it holds may.
 */
package de.solnotor.bpc.opensearch.plugin.websocket.message;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;

import java.io.IOException;
import java.util.Map;

public class BackupJobInfosResponseWebsocketMessage {

    public static final String TYPE = "backup_job_infos_response";

    private final String communicationId;
    private final BackupJobInfosDTO backupJobInfos;

    public BackupJobInfosResponseWebsocketMessage(String communicationId, BackupJobInfosDTO backupJobInfos) {
        this.communicationId = communicationId;
        this.backupJobInfos = backupJobInfos;
    }

    public static boolean canBeCreatedFromMessage(String message) {
        return ReceivedMessages.hasType(message, TYPE);
    }

    public static BackupJobInfosResponseWebsocketMessage createFromMessage(String message) throws IOException {
        // Parsing is given TYPE as well as the text, so the type is checked again here.
        Map<String, Object> map = ReceivedMessages.parse(message, TYPE);
        return new BackupJobInfosResponseWebsocketMessage(
                ReceivedMessages.getString(map, "communicationId"),
                new BackupJobInfosDTO(ReceivedMessages.getObject(map, "backupJobInfos"))
        );
    }

    public String getCommunicationId() {
        return communicationId;
    }

    public BackupJobInfosDTO getBackupJobInfos() {
        return backupJobInfos;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{communicationId=" + communicationId + ", backupJobInfos=" + backupJobInfos + "}";
    }
}
