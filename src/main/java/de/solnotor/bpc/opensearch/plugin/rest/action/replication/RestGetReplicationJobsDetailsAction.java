/*
 * Handles GET /_bpc/replicationjobs/details and reports how replication jobs are spread across the
 * connected servers. Inside the channel consumer it reads the connections, the UUIDs of servers
 * usable for replication and the current jobs. It then asks a ReplicationJobsOrchestrator built on
 * those jobs whether they are equally distributed over the usable servers. It also builds one
 * Server entry per connection that has state info and one Job entry per job. All three parts go
 * into a single ReplicationJobsDetailsDTO, which is sent as the response.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.replication;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;
import de.solnotor.bpc.opensearch.plugin.BpcConnections;
import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.ReplicationJob;
import de.solnotor.bpc.opensearch.plugin.ReplicationJobs;
import de.solnotor.bpc.opensearch.plugin.ReplicationJobsOrchestrator;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsDetailsDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;

public class RestGetReplicationJobsDetailsAction extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestGetReplicationJobsDetailsAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_bpc/replicationjobs/details")
        );
    }


    @Override
    public String getName() {
        return "get_replication_jobs_details_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        return channel -> {
            BpcConnections bpcConnections = manager.getConnections();
            // The same set drives both the distribution check and the per-server job counts below,
            // so both parts of the response are computed against one set of usable servers.
            Set<String> serverUUIDs = bpcConnections.getUUIDsOfServersThatCanBeUsedForReplication();
            ReplicationJobs currentJobs = manager.getCurrentReplicationJobs();
            // The orchestrator is built per request from the current jobs and is used here only
            // for the equal-distribution check.
            ReplicationJobsOrchestrator orchestrator = new ReplicationJobsOrchestrator(currentJobs);

            ReplicationJobsDetailsDTO replicationJobsDetails = new ReplicationJobsDetailsDTO(
                    orchestrator.areJobsEquallyDistributed(serverUUIDs),
                    createServers(bpcConnections, serverUUIDs, currentJobs),
                    createJobs(currentJobs)
            );

            sendDTO(channel, replicationJobsDetails);
        };
    }

    /**
     * Connections whose server state info is still null are skipped, so the list can be shorter
     * than the number of connections. Job counts are looked up only for servers in the usable set.
     * Any other server reports 0; for example, a connected server whose UUID is absent from
     * serverUUIDs shows 0 jobs even if some jobs still carry its UUID.
     */
    private static List<ReplicationJobsDetailsDTO.Server> createServers(BpcConnections bpcConnections, Set<String> serverUUIDs, ReplicationJobs currentJobs) {
        List<ReplicationJobsDetailsDTO.Server> servers = new ArrayList<>();
        for (BpcConnection bpcConnection : bpcConnections.getAll()) {
            ServerStateInfoDTO serverStateInfo = bpcConnection.getServerStateInfo();
            if (serverStateInfo != null) {
                String serverUUID = serverStateInfo.getServerUUID();
                servers.add(new ReplicationJobsDetailsDTO.Server(
                        serverUUID,
                        serverStateInfo.canBeUsedForReplication(),
                        serverUUIDs.contains(serverUUID) ? currentJobs.getReplicationJobsByServerUUID(serverUUID).size() : 0
                ));
            }
        }
        return servers;
    }

    /**
     * Iterates ReplicationJobs directly and records each job's id, enabled flag, settings hash,
     * assigned server UUID and state, with the state written as its enum constant name.
     */
    private static List<ReplicationJobsDetailsDTO.Job> createJobs(ReplicationJobs currentJobs) {
        List<ReplicationJobsDetailsDTO.Job> jobs = new ArrayList<>();
        for (ReplicationJob job : currentJobs) {
            jobs.add(new ReplicationJobsDetailsDTO.Job(
                    job.getId(),
                    job.isEnabled(),
                    job.getSettingsHash(),
                    job.getServerUUID(),
                    job.getState().name()
            ));
        }
        return jobs;
    }
}
