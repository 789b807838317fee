/*
 * Unit tests for the state rules of a single replication job and of the job collection. One group
 * checks that disabling forces STOPPED with no server, and that the timestamp moves only when the
 * state actually changes. Another checks that stop and start actions leave jobs already in that
 * transition alone. The rest cover merging a latest job list into the current one, and building a
 * collection from a map whose last-modified timestamp is the newest of its own and its jobs'.
 * Timestamp checks call timestampAfterTick before each step, so a bump is always visible.
 */
package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.ReplicationJobsOrchestratorTest.jobs;
import static de.solnotor.bpc.opensearch.plugin.ReplicationJobsOrchestratorTest.running;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.solnotor.bpc.opensearch.plugin.ReplicationJob.State;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ReplicationJobsTest {

    /** Waits until the clock moves, so a bumped timestamp differs from the one before. */
    private static long timestampAfterTick(ReplicationJob job) {
        // Spins until ReplicationJob.currentTimestamp changes. Any later bump is then strictly
        // greater than the value returned, and an equal value proves that nothing bumped it.
        long now = ReplicationJob.currentTimestamp();
        while (ReplicationJob.currentTimestamp() == now) {
            Thread.onSpinWait();
        }
        return job.getLastModifiedTimestamp();
    }

    private static void assertState(ReplicationJob job, State state, String serverUUID) {
        // The job id is the assertion message, so a failure names the job.
        assertEquals(job.getId(), state, job.getState());
        assertEquals(job.getId(), serverUUID, job.getServerUUID());
    }

    @Test
    public void disabledJobsAreStoppedWithNoServer() {
        // The constructor drops the RUNNING state and the server of a disabled job.
        assertState(new ReplicationJob("a", false, 1, "s1", State.RUNNING), State.STOPPED, null);

        ReplicationJob job = running("b", "s1");
        job.setEnabled(false);
        assertState(job, State.STOPPED, null);
        // Enabling again does not restore the former server or state; the job stays STOPPED until
        // a start is requested.
        job.setEnabled(true);
        assertState(job, State.STOPPED, null);
    }

    @Test
    public void stateTransitionsBumpTheTimestampOnlyOnRealChanges() {
        ReplicationJob job = new ReplicationJob("a", true, 1);
        long before = timestampAfterTick(job);

        job.setStateToStartRequested("s1");
        assertState(job, State.STARTING, "s1");
        // A job that is STARTING already counts as running on some server.
        assertTrue(job.isRunningOnSomeServer());
        assertTrue(job.getLastModifiedTimestamp() > before);
        before = timestampAfterTick(job);
        // Repeating the same start request and setting the same hash and enabled flag are no-ops,
        // so the timestamp must not move.
        job.setStateToStartRequested("s1");
        job.setSettingsHash(1);
        job.setEnabled(true);
        assertEquals(before, job.getLastModifiedTimestamp());

        job.setAsRunningOnServer("s1");
        assertState(job, State.RUNNING, "s1");
        assertTrue(job.getLastModifiedTimestamp() > before);
        before = timestampAfterTick(job);

        job.setStateToStopRequested();
        assertState(job, State.STOPPING, "s1");
        // STOPPING no longer counts as running on some server, although the server is still
        // recorded.
        assertFalse(job.isRunningOnSomeServer());
        assertTrue(job.getLastModifiedTimestamp() > before);
        before = timestampAfterTick(job);

        // An empty server UUID passed to setAsRunningOnServer means the job is stopped, so the
        // state becomes STOPPED and the server null.
        job.setAsRunningOnServer("");
        assertState(job, State.STOPPED, null);
        assertTrue(job.getLastModifiedTimestamp() > before);
        before = timestampAfterTick(job);
        // The job is already stopped, so this call must leave the timestamp unchanged.
        job.setAsStopped();
        assertEquals(before, job.getLastModifiedTimestamp());
    }

    @Test
    public void stopAndStartActionsLeaveJobsAlreadyInThatTransition() {
        ReplicationJobs jobs = jobs(running("a", "s1"), new ReplicationJob("b", true, 1, "s1", State.STOPPING),
                new ReplicationJob("c", true, 1, "s2", State.STARTING), new ReplicationJob("d", true, 1));

        ReplicationJobStopActions stopActions = new ReplicationJobStopActions("t");
        stopActions.add(new ReplicationJobStopAction("a", "s1"));
        stopActions.add(new ReplicationJobStopAction("b", "s1"));
        // A stop action for an id the collection lacks is ignored, and no job is added for it.
        stopActions.add(new ReplicationJobStopAction("unknown", "s1"));
        jobs.updateWithStopActions(stopActions);
        assertState(jobs.getById("a"), State.STOPPED, null);
        // b was already STOPPING, so its stop action changes neither its state nor its server.
        assertState(jobs.getById("b"), State.STOPPING, "s1");

        ReplicationJobStartActions startActions = new ReplicationJobStartActions("t");
        startActions.add(new ReplicationJobStartAction("a", "s2"));
        // c is STARTING on s2. The start action naming s3 neither moves it nor marks it running.
        startActions.add(new ReplicationJobStartAction("c", "s3"));
        startActions.add(new ReplicationJobStartAction("d", "s2"));
        jobs.updateWithStartActions(startActions);
        assertState(jobs.getById("a"), State.RUNNING, "s2");
        assertState(jobs.getById("c"), State.STARTING, "s2");
        // Both a, which was stopped a moment ago, and d, which was never started, become RUNNING
        // on s2 directly.
        assertState(jobs.getById("d"), State.RUNNING, "s2");
        assertEquals(4, jobs.size());
    }

    @Test
    public void latestJobsUpdateDefinitionsKeepStatesAddStoppedCopiesAndDropTheRest() {
        ReplicationJobs current = jobs(running("a", "s1"), running("b", "s1"), running("c", "s2"));
        ReplicationJob newJob = running("d", "s2");

        // c is missing from the latest list and is dropped. a gets the new hash but keeps running
        // on s1. b is disabled and therefore stopped. d is new and is added as a stopped copy.
        current.updateWithLatestJobs(jobs(new ReplicationJob("a", true, 2), new ReplicationJob("b", false, 1), newJob));

        assertEquals(Set.of("a", "b", "d"), current.getReplicationJobIDs());
        assertState(current.getById("a"), State.RUNNING, "s1");
        assertEquals(2, current.getById("a").getSettingsHash());
        assertFalse(current.getById("b").isEnabled());
        assertState(current.getById("b"), State.STOPPED, null);
        // The new job is copied rather than stored, so the caller's instance keeps its RUNNING
        // state on s2.
        assertNotSame(newJob, current.getById("d"));
        assertTrue(current.getById("d").isEnabled());
        assertState(current.getById("d"), State.STOPPED, null);
        assertState(newJob, State.RUNNING, "s2");
    }

    /**
     * Builds the collection from its map form: each job entry carries id, settingsHash and
     * lastModifiedTimestamp, next to the collection's own timestamp.
     */
    private static long lastModifiedTimestamp(long own, long... ofJobs) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i = 0; i < ofJobs.length; i++) {
            entries.add(MapUtil.mapOf("id", "j" + i, "settingsHash", 1, "lastModifiedTimestamp", ofJobs[i]));
        }
        return new ReplicationJobs(MapUtil.mapOf("entries", entries, "lastModifiedTimestamp", own)).getLastModifiedTimestamp();
    }

    @Test
    public void lastModifiedTimestampIsTheNewestOfItsOwnAndTheJobs() {
        // Of 1000, 1200 and 900, the newest is 1200, taken from a job.
        assertEquals(1200, lastModifiedTimestamp(1000, 1200, 900));
        // nanoTime has an arbitrary origin, so the timestamps may be negative
        assertEquals(-1000, lastModifiedTimestamp(-1000, -1200));
    }
}
