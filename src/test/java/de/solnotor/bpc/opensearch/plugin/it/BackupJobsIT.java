/*
 * Integration tests for routing backup-job REST calls to the BPC master server. A master test
 * server is connected over node-2's websocket and a second server over node-1's, while every HTTP
 * request goes to node-1. Each test checks that schedule, infos, start and delete reach only the
 * master, or that the endpoints answer 400 without a body and 500 without a master. The @After
 * method closes both servers and waits until node-1 no longer lists them, which the no-master test
 * depends on.
 */
package de.solnotor.bpc.opensearch.plugin.it;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import static de.solnotor.bpc.opensearch.plugin.it.ClusterTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Backup jobs go to the BPC master server (here connected to node-2) while the requests go to
 * node-1; a second server on node-1 must not get them.
 */
public class BackupJobsIT {

    /**
     * The ids carry a class-specific prefix, so the server listings can tell them apart from
     * servers of other test classes.
     */
    private static final String MASTER = "it-backup-master";
    private static final String OTHER = "it-backup-other";

    private TestServer master;
    private TestServer other;

    /**
     * The master is connected and made master before the other server connects.
     */
    private void connectMasterOnNode2AndOtherOnNode1() throws Exception {
        master = TestServer.connectWithState(NODE2_WS, MASTER);
        // The POST that sets the master is repeated on every attempt until it answers 200 and the
        // master listing names MASTER.
        eventually(20, MASTER + " is the master", () -> http("POST", NODE1_HTTP, "/_bpc/servers/master?serverUUID=" + MASTER, null).status == 200
                && http("GET", NODE1_HTTP, "/_bpc/servers/master", null).body.contains(MASTER));
        other = TestServer.connectWithState(NODE1_WS, OTHER);
        eventually(20, "node-1 lists " + OTHER, () -> http("GET", NODE1_HTTP, "/_bpc/servers", null).body.contains(OTHER));
    }

    @After
    public void closeServers() throws Exception {
        // The other server is closed before the master. A null is skipped when setup failed before
        // that server was created.
        for (TestServer server : new TestServer[]{other, master}) {
            if (server != null) {
                server.close();
            }
        }
        // This waits only when a master was created, so the next test starts with neither server
        // listed on node-1.
        if (master != null) {
            eventually(20, "node-1 no longer lists the servers", () -> {
                String servers = http("GET", NODE1_HTTP, "/_bpc/servers", null).body;
                return !servers.contains(MASTER) && !servers.contains(OTHER);
            });
        }
    }

    @Test
    public void scheduleReachesOnlyTheMasterServer() throws Exception {
        connectMasterOnNode2AndOtherOnNode1();
        Answer answer = http("POST", NODE1_HTTP, "/_bpc/backupjob/schedule", "{\"backupJobId\":\"it-b1\",\"schedule\":\"0 3 * * *\"}");
        assertEquals(answer.toString(), 200, answer.status);
        master.awaitContaining(10, "\"backup_job_schedule\"", "\"it-b1\"", "0 3 * * *");
        // The pause gives a wrongly routed message time to arrive before the other server is
        // checked for its absence.
        Thread.sleep(500);
        other.assertNoneContaining("backup_job_schedule");
    }

    @Test
    public void infosAreTheMasterServersAnswer() throws Exception {
        connectMasterOnNode2AndOtherOnNode1();
        // The infos request blocks until the master answers, so it runs asynchronously. The
        // checked exception from http is wrapped because the supplier cannot throw it.
        CompletableFuture<Answer> infos = CompletableFuture.supplyAsync(() -> {
            try {
                return http("GET", NODE1_HTTP, "/_bpc/backupjob/infos", null);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The forwarded request carries a communicationId. The reply echoes it, so the plugin can
        // pair the reply with the waiting REST call.
        Map<String, Object> request = JsonUtil.asMap(master.awaitContaining(10, "\"backup_job_infos_request\""));
        master.send("{\"type\":\"backup_job_infos_response\",\"communicationId\":\"" + request.get("communicationId")
                + "\",\"backupJobInfos\":{\"serverUUID\":\"" + MASTER + "\",\"entries\":[{\"backupJobId\":\"it-b1\",\"schedule\":\"0 3 * * *\"}]}}");
        Answer answer = infos.get();
        assertEquals(answer.toString(), 200, answer.status);
        Map<String, Object> json = answer.json();
        assertEquals(MASTER, json.get("serverUUID"));
        assertEquals(List.of(Map.of("backupJobId", "it-b1", "schedule", "0 3 * * *")), json.get("entries"));
        other.assertNoneContaining("backup_job_infos_request");
    }

    @Test
    public void startSaysThroughWhichNodeItReachedTheMasterServer() throws Exception {
        connectMasterOnNode2AndOtherOnNode1();
        Answer answer = http("POST", NODE1_HTTP, "/_bpc/backupjob/start", "{\"backupJobId\":\"it-b1\"}");
        assertEquals(answer.toString(), 200, answer.status);
        Map<String, Object> json = answer.json();
        assertEquals("it-b1", json.get("backupJobId"));
        assertEquals(MASTER, json.get("masterServerUUID"));
        assertEquals(true, json.get("sentToMasterServer"));
        // The master's websocket is on node-2, so the answer reports node-2 as the connected node
        // even though the request went to node-1.
        assertEquals("node-2", json.get("connectedNode"));
        master.awaitContaining(10, "\"backup_job_start\"", "\"it-b1\"");
        other.assertNoneContaining("backup_job_start");
    }

    @Test
    public void deleteReachesTheMasterServer() throws Exception {
        connectMasterOnNode2AndOtherOnNode1();
        Answer answer = http("DELETE", NODE1_HTTP, "/_bpc/backupjob", "{\"backupJobId\":\"it-b1\"}");
        assertEquals(answer.toString(), 200, answer.status);
        master.awaitContaining(10, "\"backup_job_delete\"", "\"it-b1\"");
        Thread.sleep(500);
        other.assertNoneContaining("backup_job_delete");
    }

    @Test
    public void missingBodyIsABadRequest() throws Exception {
        // No server is connected here; each endpoint answers 400 when the body is null.
        assertEquals(400, http("POST", NODE1_HTTP, "/_bpc/backupjob/schedule", null).status);
        assertEquals(400, http("POST", NODE1_HTTP, "/_bpc/backupjob/start", null).status);
        assertEquals(400, http("DELETE", NODE1_HTTP, "/_bpc/backupjob", null).status);
    }

    /**
     * The master is cleared only when the last server with state disconnects; if another class
     * left a server connected, the assertions are skipped.
     */
    @Test
    public void withoutMasterServerEachAnswersSo() throws Exception {
        // Polls for up to 10 seconds, every 250 ms, until node-1 reports that no master server is
        // found.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!http("GET", NODE1_HTTP, "/_bpc/servers/master", null).body.contains("No master server found")
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
        }
        // If a master is still set, the test is skipped rather than failed.
        Assume.assumeTrue("a BPC master server is set", http("GET", NODE1_HTTP, "/_bpc/servers/master", null).body.contains("No master server found"));
        // All four endpoints, including schedule with a null schedule, answer 500 with the same
        // message.
        for (Answer answer : List.of(
                http("POST", NODE1_HTTP, "/_bpc/backupjob/schedule", "{\"backupJobId\":\"it-b1\",\"schedule\":null}"),
                http("GET", NODE1_HTTP, "/_bpc/backupjob/infos", null),
                http("POST", NODE1_HTTP, "/_bpc/backupjob/start", "{\"backupJobId\":\"it-b1\"}"),
                http("DELETE", NODE1_HTTP, "/_bpc/backupjob", "{\"backupJobId\":\"it-b1\"}"))) {
            assertEquals(answer.toString(), 500, answer.status);
            assertTrue(answer.toString(), answer.body.contains("No BPC master server is set."));
        }
    }
}
