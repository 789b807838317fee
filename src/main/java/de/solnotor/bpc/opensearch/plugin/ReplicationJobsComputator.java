/*
 * Counts the enabled replication jobs and works out how they spread evenly over a set of servers:
 * the most jobs any one server takes, and how many servers must take that many. All three values
 * are computed once in the constructor and read through getters.
 */
package de.solnotor.bpc.opensearch.plugin;

import java.util.Set;

public class ReplicationJobsComputator {

    private final int numberOfRunnableJobs;
    private final int maxJobsPerServer;
    private final int numberOfServersWhichMustHaveMaxJobs;

    public ReplicationJobsComputator(ReplicationJobs replicationJobs, Set<String> serverUUIDs) {
        this.numberOfRunnableJobs = computeNumberOfRunnableJobs(replicationJobs);
        this.maxJobsPerServer = computeMaxJobsPerServer(serverUUIDs, this.numberOfRunnableJobs);
        this.numberOfServersWhichMustHaveMaxJobs =
                computeNumberOfServersWhichMustHaveMaxJobs(serverUUIDs, this.numberOfRunnableJobs);
    }

    public int getNumberOfRunnableJobs() {
        return numberOfRunnableJobs;
    }

    public int getMaxJobsPerServer() {
        return maxJobsPerServer;
    }

    public int getNumberOfServersWhichMustHaveMaxJobs() {
        return numberOfServersWhichMustHaveMaxJobs;
    }

    private static int computeNumberOfRunnableJobs(ReplicationJobs replicationJobs) {
        int result = 0;

        // A null job collection counts as zero runnable jobs.
        if (replicationJobs != null) {
            for (ReplicationJob replicationJob : replicationJobs) {
                if (replicationJob.isEnabled()) {
                    result++;
                }
            }
        }

        return result;
    }

    private static int computeMaxJobsPerServer(Set<String> serverUUIDs, int numberOfRunnableJobs) {
        if (serverUUIDs != null && !serverUUIDs.isEmpty()) {
            // Example: 7 jobs on 3 servers gives ceil(2.33) = 3.
            return (int) Math.ceil((float) numberOfRunnableJobs / serverUUIDs.size());
        } else {
            return 0;
        }
    }

    private static int computeNumberOfServersWhichMustHaveMaxJobs(Set<String> serverUUIDs, int numberOfRunnableJobs) {
        if (serverUUIDs != null && !serverUUIDs.isEmpty()) {
            // With 7 jobs on 3 servers, 7 % 3 = 1, so one server holds 3 jobs and the others hold
            // 2. An even split such as 6 on 3 gives 0, which is reset to all 3 servers because
            // each then holds the maximum.
            int result = numberOfRunnableJobs % serverUUIDs.size();
            if (result == 0) {
                result = serverUUIDs.size();
            }
            return result;
        } else {
            return 0;
        }
    }
}
