/*
 * Receives replication job definitions on POST /_bpc/replicationjobs and forwards them to the
 * Manager. The JSON body is parsed into a ReplicationJobsDTO during prepareRequest. Inside the
 * returned channel consumer, each entry becomes a ReplicationJob domain object, and the resulting
 * ReplicationJobs collection goes to processReceivedReplicationJobs, whose listener decides
 * between an OK reply and an error reply.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.ReplicationJob;
import de.solnotor.bpc.opensearch.plugin.ReplicationJobs;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.set.ReplicationJobsSetResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.rest.RestRequest;

public class RestSetReplicationJobsAction extends BaseBpcPluginRestHandler {

    private static final Logger LOGGER = Loggers.getLogger(RestSetReplicationJobsAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.POST, "/_bpc/replicationjobs")
        );
    }

    @Override
    public String getName() {
        return "set_replication_jobs_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestBodyMissingException {
        LOGGER.debug("prepareRequest request={}, nodeClient={}, manager={}", request, nodeClient, manager);

        // Parsed eagerly, so body errors are thrown from prepareRequest rather than inside the
        // consumer.
        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);

        ReplicationJobsDTO replicationJobsDTO = new ReplicationJobsDTO(msgBodyMap);

        return channel -> {
            // The conversion happens inside the consumer, so it runs only when a channel is
            // supplied; an empty DTO skips the loop and passes an empty ReplicationJobs to the
            // Manager.
            ReplicationJobs replicationJobs = new ReplicationJobs();
            for (ReplicationJobDTO replicationJobDTO : replicationJobsDTO) {
                // Only the id, the enabled flag and the settings hash of each DTO are carried
                // over, and one ReplicationJob is added per DTO entry in the DTO's iteration
                // order.
                ReplicationJob replicationJob = new ReplicationJob(replicationJobDTO.getId(), replicationJobDTO.isEnabled(), replicationJobDTO.getSettingsHash());
                replicationJobs.add(replicationJob);
            }

            manager
                    .processReceivedReplicationJobs(replicationJobs, new ActionListener<>() {
                        @Override
                        public void onResponse(ReplicationJobsSetResponse response) {
                            sendOK(channel);
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            // Exceptions from processing the jobs become the HTTP error reply
                            // through sendError.
                            sendError(channel, ex);
                        }
                    });
        };
    }
}
