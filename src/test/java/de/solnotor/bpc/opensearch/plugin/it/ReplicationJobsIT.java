package de.solnotor.bpc.opensearch.plugin.it;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

import static de.solnotor.bpc.opensearch.plugin.it.ClusterTestSupport.*;
import static org.junit.Assert.assertEquals;

/**
 * Replication jobs through the real cluster: S1 on node-1, S2 on node-2, both acknowledging every
 * start and stop action they get. Waits on the real checker delays (10 s after start, 15 s after
 * the last connection change).
 */
public class ReplicationJobsIT {

    private static final String S1 = "it-rj-s1";
    private static final String S2 = "it-rj-s2";
    private static final String A = "it-rj-a", B = "it-rj-b", C = "it-rj-c", D = "it-rj-d", E = "it-rj-e";

    private final List<TestServer> servers = new CopyOnWriteArrayList<>();
    private volatile boolean acking = true;
    private final Map<String, Long> stopsDue = new ConcurrentHashMap<>();
    private volatile long lastAckAt;
    private final Thread acker = new Thread(this::ackStartAndStopActions, "it-rj-acker");

    /**
     * Each server acknowledges the start/stop actions addressed to it, as a BPC server would; a
     * stop takes it half a second, so a moved job's start can be acknowledged before its stop.
     */
    private void ackStartAndStopActions() {
        Map<TestServer, Integer> done = new HashMap<>();
        while (acking) {
            for (TestServer server : servers) {
                List<String> received = server.received;
                for (int i = done.getOrDefault(server, 0); i < received.size(); i++) {
                    if (received.get(i).contains("\"replication_job_stop_action\"")) {
                        stopsDue.put(received.get(i), System.currentTimeMillis() + 500);
                    } else {
                        ack(server, received.get(i));
                    }
                    done.put(server, i + 1);
                }
                stopsDue.entrySet().removeIf(stop -> stop.getValue() < System.currentTimeMillis()
                        && server.received.contains(stop.getKey()) && ack(server, stop.getKey()));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean ack(TestServer server, String message) {
        try {
            Map<String, Object> msg = JsonUtil.asMap(message);
            String type = String.valueOf(msg.get("type"));
            if (type.matches("replication_job_st(art|op)_action") && server.serverUUID.equals(msg.get("serverUUID"))) {
                server.send("{\"type\":\"" + type.replace("_action", "_acknowledgement") + "\",\"jobId\":\"" + msg.get("jobId")
                        + "\",\"serverUUID\":\"" + server.serverUUID + "\",\"transactionId\":\"" + msg.get("transactionId")
                        + "\",\"sendedAt\":\"" + Instant.now() + "\"}");
                lastAckAt = System.currentTimeMillis();
            }
        } catch (Exception ignored) {
            // plain text or a closed server: nothing to acknowledge
        }
        return true;
    }

    private TestServer connect(int wsPort, String uuid) throws Exception {
        TestServer server = TestServer.connectWithState(wsPort, uuid);
        servers.add(server);
        return server;
    }

    private static void setJobs(String entries) throws Exception {
        Answer answer = http("POST", NODE1_HTTP, "/_bpc/replicationjobs", "{\"entries\":[" + entries + "]}");
        assertEquals(answer.toString(), 200, answer.status);
    }

    private static String job(String id, boolean enabled, int hash) {
        return "{\"id\":\"" + id + "\",\"enabled\":" + enabled + ",\"settingsHash\":" + hash + "}";
    }

    /** This class's jobs on that node: id -> "STATE@server", plus "equallyDistributed". */
    @SuppressWarnings("unchecked")
    private static Map<String, String> details(int port) throws Exception {
        Map<String, Object> details = http("GET", port, "/_bpc/replicationjobs/details", null).json();
        Map<String, String> result = new TreeMap<>();
        for (Map<String, Object> job : (List<Map<String, Object>>) details.get("jobs")) {
            if (((String) job.get("id")).startsWith("it-rj-")) {
                result.put((String) job.get("id"), job.get("state") + "@" + job.get("serverUUID"));
            }
        }
        result.put("equallyDistributed", String.valueOf(details.get("equallyDistributed")));
        return result;
    }

    /**
     * Waits until every action is acknowledged (the last a second ago) and the node shows these
     * jobs of this class RUNNING, equally distributed, with counts on S1 and S2 that pass.
     */
    private Map<String, String> awaitRunning(int port, BiPredicate<Long, Long> counts, String... ids) throws Exception {
        AtomicReference<Map<String, String>> last = new AtomicReference<>();
        eventually(45, "node on port " + port + ": " + List.of(ids) + " RUNNING and equally distributed", () -> {
            boolean settled = stopsDue.isEmpty() && System.currentTimeMillis() - lastAckAt > 1000;
            Map<String, String> jobs = details(port);
            last.set(jobs);
            long onS1 = Stream.of(ids).filter(id -> ("RUNNING@" + S1).equals(jobs.get(id))).count();
            long onS2 = Stream.of(ids).filter(id -> ("RUNNING@" + S2).equals(jobs.get(id))).count();
            if (!settled || onS1 + onS2 != ids.length || !counts.test(onS1, onS2) || !"true".equals(jobs.get("equallyDistributed"))) {
                throw new AssertionError("last seen " + jobs);
            }
            return true;
        });
        return last.get();
    }

    private static long count(TestServer server, String type, String jobId) {
        return server.received.stream().filter(m -> m.contains("\"" + type + "\"") && m.contains("\"" + jobId + "\"")).count();
    }

    @Test
    public void jobsAreSpreadChangedAndRedistributed() throws Exception {
        acker.start();
        TestServer s1 = connect(NODE1_WS, S1);
        TestServer s2 = connect(NODE2_WS, S2);
        BiPredicate<Long, Long> twoAndOne = (onS1, onS2) -> Math.abs(onS1 - onS2) == 1;

        // 1. Four enabled jobs: two on each server, on node-1 and, once sent over, on node-2.
        setJobs(job(A, true, 1) + "," + job(B, true, 2) + "," + job(C, true, 3) + "," + job(D, true, 4));
        Map<String, String> placed = awaitRunning(NODE1_HTTP, (onS1, onS2) -> onS1 == 2 && onS2 == 2, A, B, C, D);
        assertEquals(placed, awaitRunning(NODE2_HTTP, (onS1, onS2) -> true, A, B, C, D));

        // 2. A disabled, B's settings changed, C removed, D kept, E new: A, B and C are stopped
        // where they ran, B and E started, D left alone.
        setJobs(job(A, false, 1) + "," + job(B, true, 20) + "," + job(D, true, 4) + "," + job(E, true, 5));
        Map<String, String> changed = awaitRunning(NODE1_HTTP, twoAndOne, B, D, E);
        eventually(10, "A stopped and C gone", () -> {
            Map<String, String> jobs = details(NODE1_HTTP);
            return "STOPPED@null".equals(jobs.get(A)) && !jobs.containsKey(C);
        });
        TestServer holderOfD = placed.get(D).endsWith(S1) ? s1 : s2;
        for (String id : List.of(A, B, C)) {
            TestServer holder = placed.get(id).endsWith(S1) ? s1 : s2;
            assertEquals(id, 1, count(holder, "replication_job_stop_action", id));
        }
        assertEquals(0, count(holderOfD, "replication_job_stop_action", D));
        assertEquals(2, count(s1, "replication_job_start_action", B) + count(s2, "replication_job_start_action", B));
        assertEquals(1, count(s1, "replication_job_start_action", E) + count(s2, "replication_job_start_action", E));

        // 3. S2 disconnects: its jobs are marked stopped at once and, 15 s later, started on S1.
        s2.close();
        servers.remove(s2);
        List<String> onS2 = Stream.of(B, D, E).filter(id -> changed.get(id).endsWith(S2)).collect(Collectors.toList());
        eventually(10, "the jobs of S2 marked stopped", () -> {
            Map<String, String> jobs = details(NODE1_HTTP);
            return onS2.stream().allMatch(id -> jobs.get(id).equals("STOPPED@null"));
        });
        awaitRunning(NODE1_HTTP, (onS1, none) -> onS1 == 3, B, D, E);

        // 4. S2 reconnects: the jobs are spread evenly again.
        TestServer s2again = connect(NODE2_WS, S2);
        awaitRunning(NODE1_HTTP, (onS1, onS2again) -> onS1 == 2 && onS2again == 1, B, D, E);
        assertEquals(1, s2again.received.stream().filter(m -> m.contains("replication_job_start_action")).count());

        // 5. S2 enters maintenance: its job goes back to S1, and node-2 shows the same.
        s2again.sendState(true);
        awaitRunning(NODE1_HTTP, (onS1, none) -> onS1 == 3, B, D, E);
        awaitRunning(NODE2_HTTP, (onS1, none) -> onS1 == 3, B, D, E);
    }

    @After
    public void cleanUp() throws Exception {
        try {
            setJobs("");
            eventually(30, "no it-rj job left on node-1", () -> details(NODE1_HTTP).size() == 1);
        } finally {
            acking = false;
            acker.join(2000);
            for (TestServer server : servers) {
                try {
                    server.close();
                } catch (Exception ignored) {
                    // already closed
                }
            }
        }
    }
}
