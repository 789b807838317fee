package de.solnotor.bpc.opensearch.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class ReplicationJobsOrchestratorTest {

    static ReplicationJobs jobs(ReplicationJob... jobs) {
        ReplicationJobs result = new ReplicationJobs();
        for (ReplicationJob job : jobs) {
            result.add(job);
        }
        return result;
    }

    static ReplicationJob running(String id, String serverUUID) {
        return new ReplicationJob(id, true, 1, serverUUID, ReplicationJob.State.RUNNING);
    }

    private static ReplicationJobsOrchestrator orchestrator(ReplicationJob... jobs) {
        return new ReplicationJobsOrchestrator(jobs(jobs));
    }

    private static Set<String> stops(ReplicationJobStopActions actions) {
        Set<String> result = new TreeSet<>();
        actions.forEach(action -> result.add(action.getReplicationJobId() + "@" + action.getServerUUID()));
        return result;
    }

    private static Set<String> starts(ReplicationJobStartActions actions) {
        Set<String> result = new TreeSet<>();
        actions.forEach(action -> result.add(action.getReplicationJobId() + "@" + action.getServerUUID()));
        return result;
    }

    @Test
    public void equallyDistributedOnlyWhenEveryEnabledJobRunsWithinItsServersShare() {
        Set<String> servers = Set.of("s1", "s2");
        // 3 jobs on 2 servers: one carries 2, the other 1; a disabled job needs no place
        assertTrue(orchestrator(running("a", "s1"), running("b", "s1"), running("c", "s2"), new ReplicationJob("d", false, 1))
                .areJobsEquallyDistributed(servers));
        assertTrue(orchestrator().areJobsEquallyDistributed(servers));
        // an enabled job still waits for a server
        assertFalse(orchestrator(running("a", "s1"), running("b", "s2"), new ReplicationJob("c", true, 1)).areJobsEquallyDistributed(servers));
        // a job on a server outside the set
        assertFalse(orchestrator(running("a", "s1"), running("b", "s3")).areJobsEquallyDistributed(servers));
        // 3 jobs on one of 2 servers: above the maximum of 2
        assertFalse(orchestrator(running("a", "s1"), running("b", "s1"), running("c", "s1")).areJobsEquallyDistributed(servers));
        // 4 jobs on 3 servers: only one server may carry 2
        assertFalse(orchestrator(running("a", "s1"), running("b", "s1"), running("c", "s2"), running("d", "s2"))
                .areJobsEquallyDistributed(Set.of("s1", "s2", "s3")));
    }

    @Test
    public void stopActionsForRemovedMaxedOutAndNoLongerExistingServers() {
        ReplicationJobsOrchestrator orchestrator = orchestrator(running("a", "s1"), running("b", "s1"), running("c", "s1"), running("d", "s3"));

        // s3 is gone; s1 holds 3 where 4 jobs on 2 servers allow 2
        ReplicationJobStopActions actions = orchestrator.getReplicationJobStopActions(Set.of("s1", "s2"));
        assertEquals(orchestrator.getTransactionId(), actions.getTransactionId());
        assertEquals(2, actions.size());
        assertNotNull(actions.getByReplicationJobId("d"));
        assertEquals("s3", actions.getByReplicationJobId("d").getServerUUID());
        assertEquals(1, actions.getByServerUUID("s1").size());

        // no server left: every job is stopped where it runs
        assertEquals(Set.of("a@s1", "b@s1", "c@s1", "d@s3"), stops(orchestrator.getReplicationJobStopActions(Set.of())));
    }

    @Test
    public void startActionsPutEnabledStoppedOrStoppingJobsOnTheServerWithFewestJobs() {
        ReplicationJobsOrchestrator orchestrator = orchestrator(running("a", "s1"), running("b", "s1"),
                new ReplicationJob("c", true, 1), new ReplicationJob("d", true, 1, "s1", ReplicationJob.State.STOPPING),
                new ReplicationJob("e", false, 1));

        assertEquals(Set.of("c@s2", "d@s2"), starts(orchestrator.getReplicationJobStartActions(Set.of("s1", "s2"))));
        assertTrue(orchestrator.getReplicationJobStartActions(Set.of()).isEmpty());
    }

    @Test
    public void latestJobsStopRemovedDisabledAndChangedJobsThatRun() {
        ReplicationJobsOrchestrator orchestrator = orchestrator(running("a", "s1"), running("b", "s1"), running("c", "s2"), running("d", "s2"),
                new ReplicationJob("e", true, 1));
        // a removed, b disabled, c changed, d unchanged, e changed but not running
        ReplicationJobs latest = jobs(new ReplicationJob("b", false, 1), new ReplicationJob("c", true, 2), new ReplicationJob("d", true, 1),
                new ReplicationJob("e", true, 2));

        assertEquals(Set.of("a@s1", "b@s1", "c@s2"), stops(orchestrator.getReplicationJobStopActions(latest, Set.of("s1", "s2"))));
    }

    @Test
    public void latestJobsStopSurplusJobsOnAServerAboveItsShareWithoutTouchingTheCurrentJobs() {
        ReplicationJobs current = jobs(running("a", "s1"), running("b", "s1"), running("c", "s1"), running("d", "s2"));
        ReplicationJobs latest = jobs(new ReplicationJob("a", true, 1), new ReplicationJob("b", true, 1), new ReplicationJob("c", true, 1),
                new ReplicationJob("d", true, 2));

        // d changed; with it stopped, s1 keeps 3 where 4 jobs on 2 servers allow 2
        ReplicationJobStopActions actions = new ReplicationJobsOrchestrator(current).getReplicationJobStopActions(latest, Set.of("s1", "s2"));
        assertEquals(2, actions.size());
        assertEquals("s2", actions.getByReplicationJobId("d").getServerUUID());
        assertEquals(1, actions.getByServerUUID("s1").size());
        assertTrue(current.getById("d").isRunningOnSomeServer());
        assertEquals(1, current.getById("d").getSettingsHash());
    }

    @Test
    public void latestJobsStartReenabledChangedNewAndStoppedJobs() {
        ReplicationJobsOrchestrator orchestrator = orchestrator(new ReplicationJob("a", false, 1), running("b", "s1"), running("c", "s1"),
                new ReplicationJob("d", true, 1), new ReplicationJob("x", false, 1), new ReplicationJob("y", false, 1));
        // a enabled again and changed, b changed, c unchanged and running, d stopped, e new, f new but disabled, x still disabled,
        // y changed but still disabled
        ReplicationJobs latest = jobs(new ReplicationJob("a", true, 2), new ReplicationJob("b", true, 2), new ReplicationJob("c", true, 1),
                new ReplicationJob("d", true, 1), new ReplicationJob("e", true, 1), new ReplicationJob("f", false, 1),
                new ReplicationJob("x", false, 1), new ReplicationJob("y", false, 2));

        ReplicationJobStartActions actions = orchestrator.getReplicationJobStartActions(latest, Set.of("s1", "s2"));
        Set<String> startedJobs = new TreeSet<>();
        actions.forEach(action -> startedJobs.add(action.getReplicationJobId()));
        assertEquals(Set.of("a", "b", "d", "e"), startedJobs);
        // s1 carries 2 jobs, so the first two go to s2; a's one start counts once there
        assertTrue(starts(actions).containsAll(Set.of("a@s2", "b@s2")));
        assertTrue(orchestrator.getReplicationJobStartActions(latest, null).isEmpty());

        // g stopped and removed: no start; h stopped and changed: one start, counted once, so k
        // (stopped) takes the tie on s1
        orchestrator = orchestrator(running("b", "s1"), new ReplicationJob("g", true, 1), new ReplicationJob("h", true, 1),
                new ReplicationJob("k", true, 1));
        latest = jobs(new ReplicationJob("b", true, 1), new ReplicationJob("h", true, 2), new ReplicationJob("k", true, 1));
        assertEquals(Set.of("h@s2", "k@s1"), starts(orchestrator.getReplicationJobStartActions(latest, Set.of("s1", "s2"))));
    }
}
