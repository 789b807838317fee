/*
 * Accepts POST /_bpc/backupjob/schedule, converts its mandatory JSON body into a schedule-action
 * DTO and passes it to the Manager together with a listener. Parsing and DTO construction happen
 * during preparation, so a missing body fails before the Manager is involved. The deferred
 * consumer makes the Manager call, and the listener turns its outcome into an OK or an error
 * reply.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.backup;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.schedule.BackupJobScheduleResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.rest.RestRequest;

public class RestScheduleBackupJobOnMasterServerAction extends BaseBpcPluginRestHandler {

    private static final Logger LOGGER = Loggers.getLogger(RestScheduleBackupJobOnMasterServerAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/backupjob/schedule")
        );
    }

    @Override
    public String getName() {
        return "schedule_backup_job_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOGGER.debug("prepareRequest request={}, nodeClient={}, manager={}", request, nodeClient, manager);
        final Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);
        final BackupJobScheduleActionDTO backupJobScheduleAction = new BackupJobScheduleActionDTO(msgBodyMap);
        // The Manager call runs only when the consumer receives the channel, and because it
        // reports through the listener, the HTTP reply goes out when scheduling completes rather
        // than when this lambda returns.
        return channel -> manager.onBackupJobScheduleAction(backupJobScheduleAction, new ActionListener<BackupJobScheduleResponse>() {
            @Override
            public void onResponse(BackupJobScheduleResponse backupJobScheduleResponse) {
                // Only success is signalled, and the schedule response object is not forwarded to
                // the client.
                sendOK(channel);
            }

            @Override
            public void onFailure(Exception ex) {
                sendError(channel, ex);
            }
        });
    }

}
