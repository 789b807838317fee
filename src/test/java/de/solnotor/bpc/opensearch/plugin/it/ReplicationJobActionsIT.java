/*
 * Drives the replication job REST endpoints on both nodes while test servers stand in for
 * connected servers. A stats request is passed on to every server, and the test answers it itself
 * from the received messages. A server that never answers must not keep the REST answer from
 * coming back. Job actions alternate between the nodes and must reach both servers whichever node
 * got the call. Every server is kept in a list so @After closes them all.
 */
package de.solnotor.bpc.opensearch.plugin.it;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import static de.solnotor.bpc.opensearch.plugin.it.ClusterTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Stats and job actions reach every connected server on both nodes: S1 on node-1, S2 on node-2.
 */
public class ReplicationJobActionsIT {

    private static final String S1 = "it-rja-s1";
    private static final String S2 = "it-rja-s2";
    private static final String MUTE = "it-rja-mute";

    /**
     * Each test instance has its own list; connect adds to it and closeServers closes every entry.
     */
    private final List<TestServer> servers = new CopyOnWriteArrayList<>();

    private TestServer connect(int wsPort, String uuid) throws Exception {
        TestServer server = TestServer.connectWithState(wsPort, uuid);
        servers.add(server);
        return server;
    }

    private static void awaitListed(String... uuids) throws Exception {
        eventually(20, "both nodes list " + List.of(uuids), () -> {
            String node1 = http("GET", NODE1_HTTP, "/_bpc/servers", null).body;
            String node2 = http("GET", NODE2_HTTP, "/_bpc/servers", null).body;
            // Plain substring checks on the raw bodies, so a UUID only has to appear somewhere in
            // each node's answer.
            return List.of(uuids).stream().allMatch(uuid -> node1.contains(uuid) && node2.contains(uuid));
        });
    }

    /** Answers each stats request it has not answered yet with one job. */
    private static void answerStats(TestServer server, Set<String> answered) throws Exception {
        for (String message : server.received) {
            if (message.contains("\"replication_job_stats_request\"")) {
                Object communicationId = JsonUtil.asMap(message).get("communicationId");
                // The key joins the server UUID and the communicationId, so each request is
                // answered once per server although received is rescanned on every poll. Two
                // requests each to S1 and S2 give four keys.
                if (answered.add(server.serverUUID + communicationId)) {
                    server.send("{\"type\":\"replication_job_stats_response\",\"communicationId\":\"" + communicationId
                            + "\",\"replicationJobStats\":{\"serverUUID\":\"" + server.serverUUID + "\",\"replicationJobs\":[{\"id\":\"it-rja-job\"}]}}");
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static long entriesOf(Answer answer, String uuid) throws Exception {
        // Each entry of the merged answer carries its own serverUUID, so the count shows whether a
        // server is missing or doubled.
        List<Map<String, Object>> entries = (List<Map<String, Object>>) answer.json().get("servers");
        return entries.stream().filter(entry -> uuid.equals(entry.get("serverUUID"))).count();
    }

    @Test
    public void statsAreMergedFromEveryServerAndAMuteOneDoesNotBlock() throws Exception {
        TestServer s1 = connect(NODE1_WS, S1);
        TestServer s2 = connect(NODE2_WS, S2);
        TestServer mute = connect(NODE2_WS, MUTE);
        awaitListed(S1, S2, MUTE);

        long started = System.currentTimeMillis();
        List<CompletableFuture<Answer>> answers = new ArrayList<>();
        for (int port : new int[]{NODE1_HTTP, NODE2_HTTP}) {
            // Each request blocks until its node has gathered the answers, and the test must send
            // those answers meanwhile, so both requests run asynchronously.
            answers.add(CompletableFuture.supplyAsync(() -> {
                try {
                    return http("GET", port, "/_bpc/replicationjobs/stats", null);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            }));
        }
        // Each of the two requests reaches each server: S1 and S2 answer both, MUTE none.
        Set<String> answered = new HashSet<>();
        eventually(20, "S1 and S2 answered two requests each", () -> {
            answerStats(s1, answered);
            answerStats(s2, answered);
            // Four keys mean S1 and S2 have each answered both requests.
            return answered.size() == 4;
        });
        for (CompletableFuture<Answer> future : answers) {
            Answer answer = future.get();
            assertEquals(answer.toString(), 200, answer.status);
            assertEquals(answer.body, 1, entriesOf(answer, S1));
            assertEquals(answer.body, 1, entriesOf(answer, S2));
            assertEquals(answer.body, 0, entriesOf(answer, MUTE));
        }
        long seconds = (System.currentTimeMillis() - started) / 1000;
        // Kept below the 60-second HTTP timeout, so a request that stalled on the mute server for
        // that long fails here.
        assertTrue("took " + seconds + " s", seconds < 40);
        // MUTE still got one request per call: it was asked and merely left out of the result.
        assertEquals(2, mute.received.stream().filter(m -> m.contains("replication_job_stats_request")).count());
    }

    @Test
    public void actionsReachEveryServerOnBothNodes() throws Exception {
        TestServer s1 = connect(NODE1_WS, S1);
        TestServer s2 = connect(NODE2_WS, S2);
        awaitListed(S1, S2);

        // Each row holds the path, the body, the message type the servers must receive, and a
        // value that message must contain; "{}" stands where the action has no job id.
        String[][] actions = {
                {"/_bpc/replicationjobs/job/forced_start", "{\"replicationJobId\":\"it-rja-1\"}", "\"replication_job_forced_start\"", "it-rja-1"},
                {"/_bpc/replicationjobs/job/restart", "{\"replicationJobId\":\"it-rja-2\"}", "\"replication_job_restart\"", "it-rja-2"},
                {"/_bpc/replicationjobs/job/refresh_lookupjoins", "{\"replicationJobId\":\"it-rja-3\"}", "\"refresh_lookup_joins_of_replication_job\"", "it-rja-3"},
                {"/_bpc/replicationjobs/refresh_lookupjoins", "{}", "\"refresh_lookup_joins_of_all_replication_jobs\"", "{}"},
                {"/_bpc/replicationjobs/clear_lookupjoin_caches", "{}", "\"clear_lookup_join_caches_of_replication_jobs\"", "{}"},
                {"/_bpc/replicationjobs/tailsync/manual_start", "{\"replicationJobId\":\"it-rja-4\"}", "\"tailsync_manual_start\"", "it-rja-4"},
        };
        int port = NODE1_HTTP;
        for (String[] action : actions) {
            Answer answer = http("POST", port, action[0], action[1]);
            assertEquals(action[0] + ": " + answer, 200, answer.status);
            s1.awaitContaining(10, action[2], action[3]);
            s2.awaitContaining(10, action[2], action[3]);
            // The same action without a body must answer 400.
            assertEquals(action[0], 400, http("POST", port, action[0], null).status);
            // Alternates the node, so actions one, three and five go to node-1 and two, four and
            // six go to node-2.
            port = port == NODE1_HTTP ? NODE2_HTTP : NODE1_HTTP;
        }

        // Forced-start and restart acknowledgements are taken as such, not relayed as unknown text:
        // S1 gets the marker S2 broadcasts after them, but none of them.
        for (String kind : List.of("forced_start", "restart")) {
            s2.send("{\"type\":\"replication_job_" + kind + "_acknowledgement\",\"jobId\":\"it-rja-1\",\"serverUUID\":\"" + S2
                    + "\",\"transactionId\":\"it-rja-tx\",\"sendedAt\":\"" + Instant.now() + "\"}");
        }
        s2.send("{\"type\":\"broadcast_to_all\",\"message\":\"it-rja-marker\"}");
        s1.awaitContaining(10, "it-rja-marker");
        s1.assertNoneContaining("_acknowledgement");
    }

    @After
    public void closeServers() {
        for (TestServer server : servers) {
            server.close();
        }
    }
}
