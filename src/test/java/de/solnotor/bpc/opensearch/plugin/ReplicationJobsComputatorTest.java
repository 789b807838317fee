/*
 * Unit tests for splitting enabled replication jobs over a server set. The computator derives
 * three numbers: the count of runnable jobs, the most jobs one server may hold, and how many
 * servers must hold exactly that many. The distributor starts from the jobs already running on
 * each server, hands out the server with the fewest jobs, and counts each hand-out against that
 * server. Job fixtures come from the orchestrator test's static helpers.
 */
package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.ReplicationJobsOrchestratorTest.jobs;
import static de.solnotor.bpc.opensearch.plugin.ReplicationJobsOrchestratorTest.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Set;

import org.junit.Test;

/**
 * ReplicationJobsComputator and ReplicationJobsPerServerDistributor.
 */
public class ReplicationJobsComputatorTest {

    /**
     * A new computator is built on every call, so each assertion reflects the jobs as they are at
     * that moment, such as after j0 is disabled.
     */
    private static void assertComputed(ReplicationJobs jobs, Set<String> servers, int runnable, int max, int serversWithMax) {
        ReplicationJobsComputator computator = new ReplicationJobsComputator(jobs, servers);
        assertEquals(runnable, computator.getNumberOfRunnableJobs());
        assertEquals(max, computator.getMaxJobsPerServer());
        assertEquals(serversWithMax, computator.getNumberOfServersWhichMustHaveMaxJobs());
    }

    @Test
    public void computatorSharesTheEnabledJobsOverTheServers() {
        ReplicationJobs jobs = new ReplicationJobs();
        for (int i = 0; i < 7; i++) {
            jobs.add(new ReplicationJob("j" + i, true, 1));
        }
        // Eight jobs are added but only seven are enabled, so the disabled one must not count as
        // runnable.
        jobs.add(new ReplicationJob("disabled", false, 1));
        Set<String> servers = Set.of("s1", "s2", "s3");

        // 7 = 3 + 2 + 2
        assertComputed(jobs, servers, 7, 3, 1);
        // With an empty server set the runnable count stays 7, while the maximum and the number of
        // servers holding it are both 0.
        assertComputed(jobs, Set.of(), 7, 0, 0);
        // 6 = 2 + 2 + 2: every server carries the maximum
        jobs.getById("j0").setEnabled(false);
        assertComputed(jobs, servers, 6, 2, 3);
    }

    @Test
    public void distributorHandsOutTheLeastLoadedServerAndCountsIt() {
        // s1 starts with 2 jobs and s2 with 0. The job on s9 is ignored because s9 is not in the
        // server set.
        ReplicationJobsPerServerDistributor distributor = new ReplicationJobsPerServerDistributor(Set.of("s1", "s2"),
                jobs(running("a", "s1"), running("b", "s1"), running("c", "s9")));

        assertEquals(2, distributor.getNumberOfJobsOnServer("s1"));
        assertEquals(0, distributor.getNumberOfJobsOnServer("s9"));
        // The first hand-out gives s2 its first job. The second still finds s2 lowest (1 against
        // 2). The third meets a 2–2 tie, so only the 2 + 3 = 5 total is checked.
        assertEquals("s2", distributor.getNextServerUuidWithFewestNumberOfJobs());
        assertEquals("s2", distributor.getNextServerUuidWithFewestNumberOfJobs());
        distributor.getNextServerUuidWithFewestNumberOfJobs();
        assertEquals(5, distributor.getNumberOfJobsOnServer("s1") + distributor.getNumberOfJobsOnServer("s2"));

        // A null server set yields null rather than a server.
        assertNull(new ReplicationJobsPerServerDistributor(null, jobs()).getNextServerUuidWithFewestNumberOfJobs());
    }
}
