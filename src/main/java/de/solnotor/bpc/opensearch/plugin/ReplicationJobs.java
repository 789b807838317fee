/*
 * Keeps replication jobs keyed by job id in a TreeMap, so iteration, stream output and x-content
 * output follow id order, together with a collection-level last-modified timestamp. Jobs enter
 * through the map or x-content constructor, the stream constructor, add, or updateWithLatestJobs.
 * State changes arrive as stop or start action batches or as per-job calls that look up a job by
 * id and call its state methods. Most reads and writes synchronize on one static lock shared by
 * every instance, so operations on different ReplicationJobs objects also serialize against each
 * other. After construction, the collection timestamp moves only when jobs are added, removed or
 * cleared; getLastModifiedTimestamp combines it with each job's own timestamp.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;

public class ReplicationJobs implements Iterable<ReplicationJob>, OpenSearchPluginDTO {

    private static final Logger LOG = Loggers.getLogger(ReplicationJobs.class, "os-bpc-plugin");

    /**
     * A TreeMap with natural key ordering rejects a null key, so a job whose id is null cannot be
     * stored and put throws NullPointerException.
     */
    private final Map<String, ReplicationJob> replicationJobs;
    private long lastModifiedTimestamp;

    /**
     * Static, so it guards every instance at once rather than just this one.
     */
    private static final Object REPLICATION_JOBS_LOCK = new Object();


    public ReplicationJobs() {
        this.replicationJobs = new TreeMap<>();
        this.lastModifiedTimestamp = ReplicationJob.currentTimestamp();
    }

    public ReplicationJobs(Map<String, Object> replicationJobsMap) {
        this();

        checkForWellKnownKeys(replicationJobsMap);

        // Each job is put under its id, so if two entries share an id only one of them remains.
        Set<ReplicationJob> jobs = MapUtil.getArrayValueAsSetOfObjects(replicationJobsMap, "entries", ReplicationJob.class);
        for (ReplicationJob job : jobs) {
            this.replicationJobs.put(job.getId(), job);
        }
        // Falls back to the current time when the map carries no timestamp.
        this.lastModifiedTimestamp = MapUtil.getValueAsLong(replicationJobsMap, "lastModifiedTimestamp", ReplicationJob.currentTimestamp());
    }

    private void checkForWellKnownKeys(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of("entries", "lastModifiedTimestamp"));
    }

    public ReplicationJobs(StreamInput in) throws IOException {
        this();

        // Reads in the order writeTo writes: the id-to-job map, then the long timestamp.
        this.replicationJobs.putAll(
                in.readMap(StreamInput::readString, ReplicationJob::new)
        );
        this.lastModifiedTimestamp = in.readLong();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        synchronized (REPLICATION_JOBS_LOCK) {
            out.writeMap(this.replicationJobs, StreamOutput::writeString, (output, replicationJob) -> replicationJob.writeTo(output));
            out.writeLong(this.lastModifiedTimestamp);
        }
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        synchronized (REPLICATION_JOBS_LOCK) {
            builder.startObject();
            builder.startArray("entries");
            for (ReplicationJob replicationJob : this.replicationJobs.values()) {
                replicationJob.toXContent(builder, params);
            }
            builder.endArray();
            builder.field("lastModifiedTimestamp", this.lastModifiedTimestamp);
            builder.endObject();
        }
        return builder;
    }

    public static ReplicationJobs fromXContent(XContentParser parser) throws IOException {
        return new ReplicationJobs(parser.map());
    }

    public long getLastModifiedTimestamp() {
        LOG.debug("getLastModifiedTimestamp");
        synchronized (REPLICATION_JOBS_LOCK) {
            // Starting at Long.MIN_VALUE makes an empty collection return its own timestamp. With
            // jobs at 100 and 250 and a collection value of 200, the result is 250.
            long lastModifiedOfReplicationJobs = Long.MIN_VALUE;
            for (ReplicationJob replicationJob : this.replicationJobs.values()) {
                lastModifiedOfReplicationJobs = Math.max(lastModifiedOfReplicationJobs, replicationJob.getLastModifiedTimestamp());
            }
            return Math.max(lastModifiedOfReplicationJobs, this.lastModifiedTimestamp);
        }
    }

    public boolean isEmpty() {
        synchronized (REPLICATION_JOBS_LOCK) {
            return this.replicationJobs.isEmpty();
        }
    }

    public int size() {
        synchronized (REPLICATION_JOBS_LOCK) {
            return this.replicationJobs.size();
        }
    }

    public void clear() {
        synchronized (REPLICATION_JOBS_LOCK) {
            this.replicationJobs.clear();
            // Clearing counts as a modification, so the timestamp moves to now.
            this.lastModifiedTimestamp = ReplicationJob.currentTimestamp();
        }
    }

    public void add(ReplicationJob replicationJob) {
        synchronized (REPLICATION_JOBS_LOCK) {
            if (replicationJob != null) {
                // A job with an id already present replaces the stored one; null is ignored
                // without touching the timestamp.
                this.replicationJobs.put(replicationJob.getId(), replicationJob);
                this.lastModifiedTimestamp = ReplicationJob.currentTimestamp();
            }
        }
    }

    public ReplicationJob getById(String replicationJobId) {
        synchronized (REPLICATION_JOBS_LOCK) {
            return this.replicationJobs.get(replicationJobId);
        }
    }

    public Set<String> getReplicationJobIDs() {
        LOG.debug("getReplicationJobIDs");
        synchronized (REPLICATION_JOBS_LOCK) {
            // Returns a copy so callers can use the ids after the lock is released.
            return new HashSet<>(this.replicationJobs.keySet());
        }
    }

    public Set<String> getUsedServerUUIDs() {
        LOG.debug("getUsedServerUUIDs");
        synchronized (REPLICATION_JOBS_LOCK) {
            // The underscore helpers take no lock themselves and rely on being called from inside
            // a block that holds REPLICATION_JOBS_LOCK.
            return _getUsedServerUUIDs();
        }
    }

    private Set<String> _getUsedServerUUIDs() {
        LOG.debug("_getUsedServerUUIDs");
        Set<String> result = new HashSet<>();
        for (ReplicationJob replicationJob : this.replicationJobs.values()) {
            String serverUUID = replicationJob.getServerUUID();
            // Jobs without an assigned server are skipped, so the result never contains null.
            if (serverUUID != null) {
                result.add(serverUUID);
            }
        }
        return result;
    }

    public Set<ReplicationJob> getReplicationJobsByServerUUIDs(Set<String> serverUUIDs) {
        LOG.debug("getReplicationJobsByServerUUIDs serverUUIDs=" + serverUUIDs);
        synchronized (REPLICATION_JOBS_LOCK) {
            return _getReplicationJobsByServerUUIDs(serverUUIDs);
        }
    }

    private Set<ReplicationJob> _getReplicationJobsByServerUUIDs(Set<String> serverUUIDs) {
        LOG.debug("_getReplicationJobsByServerUUIDs serverUUIDs=" + serverUUIDs);
        Set<ReplicationJob> result = new HashSet<>();
        // A null or empty set yields an empty result.
        if (serverUUIDs != null && !serverUUIDs.isEmpty()) {
            for (ReplicationJob replicationJob : this.replicationJobs.values()) {
                if (serverUUIDs.contains(replicationJob.getServerUUID())) {
                    result.add(replicationJob);
                }
            }
        }
        return result;
    }

    public Set<ReplicationJob> getReplicationJobsByServerUUID(final String serverUUID) {
        LOG.debug("getReplicationJobsByServerUUID serverUUID=" + serverUUID);
        synchronized (REPLICATION_JOBS_LOCK) {
            Set<ReplicationJob> result = new HashSet<>();
            if (!StringUtil.isNullOrEmpty(serverUUID)) {
                for (ReplicationJob replicationJob : this.replicationJobs.values()) {
                    if (serverUUID.equals(replicationJob.getServerUUID())) {
                        result.add(replicationJob);
                    }
                }
            }
            return result;
        }
    }

    public List<ReplicationJob> getReplicationJobsByState(ReplicationJob.State state) {
        LOG.debug("getReplicationJobsByState state=" + state);
        synchronized (REPLICATION_JOBS_LOCK) {
            List<ReplicationJob> result = new ArrayList<>();
            for (ReplicationJob replicationJob : this.replicationJobs.values()) {
                if (replicationJob.isInState(state)) {
                    result.add(replicationJob);
                }
            }
            return result;
        }
    }

    public List<ReplicationJob> getReplicationJobsByStates(List<ReplicationJob.State> states) {
        LOG.debug("getReplicationJobsByStates states=" + states);
        synchronized (REPLICATION_JOBS_LOCK) {
            List<ReplicationJob> result = new ArrayList<>();
            for (ReplicationJob replicationJob : this.replicationJobs.values()) {
                if (replicationJob.isInState(states)) {
                    result.add(replicationJob);
                }
            }
            return result;
        }
    }

    /**
     * Returns the used server UUIDs that are missing from the given set. With used {A, B} and
     * given {B, C} the result is {A}; a null argument marks every used UUID as removed.
     */
    public Set<String> evaluateRemovedServerUUIDs(Set<String> serverUUIDs) {
        LOG.debug("evaluateRemovedServerUUIDs serverUUIDs=" + serverUUIDs);
        synchronized (REPLICATION_JOBS_LOCK) {
            Set<String> currentlyUsedServerUUIDs = _getUsedServerUUIDs();
            Set<String> removedServerUUIDs = new HashSet<>();
            for (String currentlyUsedServerUUID : currentlyUsedServerUUIDs) {
                if (serverUUIDs == null || !serverUUIDs.contains(currentlyUsedServerUUID)) {
                    removedServerUUIDs.add(currentlyUsedServerUUID);
                }
            }
            return removedServerUUIDs;
        }
    }

    public void setThoseAsStoppedUsingServerUUIDs(Set<String> removedServerUUIDs) {
        LOG.debug("setThoseAsStoppedUsingServerUUIDs removedServerUUIDs=" + removedServerUUIDs);
        // The emptiness check runs before taking the lock; every job whose server UUID is in the
        // set is then stopped.
        if (removedServerUUIDs != null && !removedServerUUIDs.isEmpty()) {
            synchronized (REPLICATION_JOBS_LOCK) {
                Set<ReplicationJob> replicationJobsOfRemovedServerUUIDs = _getReplicationJobsByServerUUIDs(removedServerUUIDs);
                for (ReplicationJob replicationJob : replicationJobsOfRemovedServerUUIDs) {
                    replicationJob.setAsStopped();
                }
            }
        }
    }

    public void updateWithStopActions(ReplicationJobStopActions stopActions) {
        LOG.debug("updateWithStopActions stopActions=" + stopActions);
        synchronized (REPLICATION_JOBS_LOCK) {
            if (stopActions != null) {
                // set all replication jobs to stop on which the actions have been applied
                for (ReplicationJobStopAction stopAction : stopActions) {
                    if (stopAction != null) {
                        // Actions whose job id is unknown here are ignored.
                        ReplicationJob replicationJob = this.replicationJobs.get(stopAction.getReplicationJobId());
                        if (replicationJob != null) {
                            // Jobs already STOPPING keep that state; every other matched job is
                            // set stopped, whatever its current state.
                            if (!replicationJob.isInState(ReplicationJob.State.STOPPING)) {
                                replicationJob.setAsStopped();
                            }
                        }
                    }
                }
            }
        }
    }

    public void updateWithStartActions(ReplicationJobStartActions startActions) {
        LOG.debug("updateWithStartActions startActions=" + startActions);
        synchronized (REPLICATION_JOBS_LOCK) {
            if (startActions != null) {
                // set all replication jobs to started on which the actions have been applied
                for (ReplicationJobStartAction startAction : startActions) {
                    if (startAction != null) {
                        ReplicationJob replicationJob = this.replicationJobs.get(startAction.getReplicationJobId());
                        if (replicationJob != null) {
                            // Jobs already STARTING keep that state; every other matched job is
                            // marked running on the server named by the action.
                            if (!replicationJob.isInState(ReplicationJob.State.STARTING)) {
                                replicationJob.setAsRunningOnServer(startAction.getServerUUID());
                            }
                        }
                    }
                }
            }
        }
    }

    public void updateWithLatestJobs(ReplicationJobs fromReplicationJobs) {
        LOG.debug("updateWithLatestJobs fromReplicationJobs=" + fromReplicationJobs);
        synchronized (REPLICATION_JOBS_LOCK) {
            if (fromReplicationJobs != null) {
                // add all new jobs; update existing ones;
                for (ReplicationJob fromJob : fromReplicationJobs) {
                    ReplicationJob existingJob = this.replicationJobs.get(fromJob.getId());
                    // Existing jobs keep their state and take only the enabled flag and settings
                    // hash. This update does not move the collection timestamp.
                    if (existingJob != null) {
                        existingJob.setEnabled(fromJob.isEnabled());
                        existingJob.setSettingsHash(fromJob.getSettingsHash());
                    } else {
                        // new job found, add
                        ReplicationJob duplicatedFromJob = new ReplicationJob(fromJob);
                        duplicatedFromJob.setAsStopped();
                        this.replicationJobs.put(duplicatedFromJob.getId(), duplicatedFromJob);
                        this.lastModifiedTimestamp = ReplicationJob.currentTimestamp();
                    }
                }
                // delete no longer existing jobs
                for (String replicationJobId : new HashSet<>(this.replicationJobs.keySet())) {
                    // getById takes the same static lock again; Java monitors are reentrant, so
                    // this nested call does not block.
                    if (fromReplicationJobs.getById(replicationJobId) == null) {
                        this.replicationJobs.remove(replicationJobId);
                        this.lastModifiedTimestamp = ReplicationJob.currentTimestamp();
                    }
                }
            }
        }
    }

    public void setReplicationJobStateToStopRequested(String replicationJobId) {
        LOG.debug("setReplicationJobStateToStopRequested replicationJobId=" + replicationJobId);
        // Only the lookup runs under the lock; the state change on the job itself happens outside
        // it. The same holds for the three setters below.
        ReplicationJob replicationJob = getById(replicationJobId);
        if (replicationJob != null) {
            replicationJob.setStateToStopRequested();
        }
    }

    public void setReplicationJobStateToStopped(String replicationJobId, String serverUUID) {
        LOG.debug("setReplicationJobStateToStopped replicationJobId=" + replicationJobId + ", serverUUID=" + serverUUID);
        ReplicationJob replicationJob = getById(replicationJobId);
        // A late acknowledgement from a server the job has since left must not stop it elsewhere.
        if (replicationJob != null && Objects.equals(serverUUID, replicationJob.getServerUUID())) {
            replicationJob.setAsStopped();
        }
    }

    public void setReplicationJobStateToStartRequested(String replicationJobId, String serverUUID) {
        LOG.debug("setReplicationJobStateToStartRequested replicationJobId=" + replicationJobId + ", serverUUID=" + serverUUID);
        ReplicationJob replicationJob = getById(replicationJobId);
        if (replicationJob != null) {
            replicationJob.setStateToStartRequested(serverUUID);
        }
    }

    public void setReplicationJobStateToStarted(String replicationJobId, String serverUUID) {
        LOG.debug("setReplicationJobStateToStarted replicationJobId=" + replicationJobId + ", serverUUID=" + serverUUID);
        ReplicationJob replicationJob = getById(replicationJobId);
        if (replicationJob != null) {
            replicationJob.setAsRunningOnServer(serverUUID);
        }
    }

    @Override
    public Iterator<ReplicationJob> iterator() {
        // Walks the live map without taking the lock.
        return this.replicationJobs.values().iterator();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReplicationJobs that = (ReplicationJobs) o;
        // The timestamp is part of equality, so the same jobs with different timestamps compare
        // unequal.
        return lastModifiedTimestamp == that.lastModifiedTimestamp
                && Objects.equals(replicationJobs, that.replicationJobs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(replicationJobs, lastModifiedTimestamp);
    }

    @Override
    public String toString() {
        return "ReplicationJobs{" +
                "replicationJobs=" + replicationJobs +
                ", lastModifiedTimestamp=" + lastModifiedTimestamp +
                '}';
    }

}
