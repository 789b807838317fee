/*
 * Decides which replication jobs should be stopped and started across a given set of server UUIDs,
 * working from the jobs object passed to the constructor. Each call returns a stop-action or
 * start-action list stamped with one random transaction ID made at construction, which also
 * prefixes the info log lines. The single-set methods rebalance within one state. The two-argument
 * methods compare the held jobs with a latest jobs object to handle jobs that were removed,
 * disabled, re-enabled, changed or added. Start servers are picked by a per-server distributor,
 * and max-per-server limits come from a computator; both are built from the held jobs and the
 * given servers.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;

public class ReplicationJobsOrchestrator {

    private static final Logger LOG = Loggers.getLogger(ReplicationJobsOrchestrator.class, "os-bpc-plugin");

    /**
     * Held job state that every method reads; the constructor stores the reference as given,
     * without copying it.
     */
    private final ReplicationJobs currentReplicationJobs;

    /**
     * Random per instance; every action list and info log line from this orchestrator carries it,
     * so the decisions of one run can be matched together.
     */
    private final String transactionId;

    public ReplicationJobsOrchestrator(ReplicationJobs currentReplicationJobs) {
        this.currentReplicationJobs = currentReplicationJobs;
        this.transactionId = StringUtil.randomUUID();
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Hands the connected set to evaluateRemovedServerUUIDs and passes that result straight to
     * setThoseAsStoppedUsingServerUUIDs, so the second call depends on the first. This is the only
     * method here that passes an update to the held jobs.
     */
    public void updateStateOfReplicationJobsOfNoLongerConnectedServers(Set<String> connectedServerUUIDs) {
        LOG.debug("updateStateOfReplicationJobsOfNoLongerConnectedServers connectedServerUUIDs=" + connectedServerUUIDs);
        Set<String> removedServerUUIDs = this.currentReplicationJobs.evaluateRemovedServerUUIDs(connectedServerUUIDs);
        this.currentReplicationJobs.setThoseAsStoppedUsingServerUUIDs(removedServerUUIDs);
    }

    /**
     * Returns false at the first failed check, in this order: an enabled STOPPED job exists, a
     * used server is outside the set, a server is over the max, too many servers sit at the max,
     * or the busiest and idlest servers differ by more than one job.
     */
    public boolean areJobsEquallyDistributed(Set<String> serverUUIDs) {
        LOG.debug("areJobsEquallyDistributed serverUUIDs=" + serverUUIDs);
        List<ReplicationJob> stoppedReplicationJobs = this.currentReplicationJobs.getReplicationJobsByState(ReplicationJob.State.STOPPED);
        // An enabled job in STOPPED still has to be placed, so the layout cannot count as
        // balanced. Only STOPPED is checked here; STOPPING is not.
        for (ReplicationJob stoppedReplicationJob : stoppedReplicationJobs) {
            if (stoppedReplicationJob.isEnabled()) {
                return false;
            }
        }

        // Uses containsAll, so servers in the set that hold no jobs are allowed, but any job on a
        // server outside the set fails the check.
        if (!serverUUIDs.containsAll(this.currentReplicationJobs.getUsedServerUUIDs())) {
            return false;
        }

        ReplicationJobsComputator jobsComputator = new ReplicationJobsComputator(this.currentReplicationJobs, serverUUIDs);
        ReplicationJobsPerServerDistributor jobsDistributor = new ReplicationJobsPerServerDistributor(serverUUIDs, this.currentReplicationJobs);

        // Job counts are never negative, so -1 marks "not set yet" and the first server sets both
        // bounds. With an empty set the loop never runs, both stay -1, the spread is 0, and the
        // method returns true if the earlier checks passed.
        int lowestNumberOfJobsOnServer = -1;
        int highestNumberOfJobsOnServer = -1;
        int processedServersWithMaxJobs = 0;
        for (String serverUUID : serverUUIDs) {
            int numberOfJobsOnServer = jobsDistributor.getNumberOfJobsOnServer(serverUUID);

            if (lowestNumberOfJobsOnServer == -1 || numberOfJobsOnServer < lowestNumberOfJobsOnServer) {
                lowestNumberOfJobsOnServer = numberOfJobsOnServer;
            }
            if (highestNumberOfJobsOnServer == -1 || numberOfJobsOnServer > highestNumberOfJobsOnServer) {
                highestNumberOfJobsOnServer = numberOfJobsOnServer;
            }

            // Example: if the max is 3 and one server must hold it, counts 3, 2, 2 pass. Counts 4,
            // 2, 2 fail at once, and counts 3, 3, 2 fail on the second server, where the count of
            // max-holding servers reaches 2.
            if (numberOfJobsOnServer > jobsComputator.getMaxJobsPerServer()) {
                return false;
            } else if (numberOfJobsOnServer == jobsComputator.getMaxJobsPerServer()) {
                processedServersWithMaxJobs++;
            }

            // Checked on every pass, so the loop exits as soon as the quota of max-holding servers
            // is exceeded, without visiting the remaining servers.
            if (processedServersWithMaxJobs > jobsComputator.getNumberOfServersWhichMustHaveMaxJobs()) {
                return false;
            }
        }

        // Example: counts 3, 3, 1 with two servers allowed the max pass every check in the loop,
        // but give a spread of 3 - 1 = 2, so the method returns false.
        if (highestNumberOfJobsOnServer - lowestNumberOfJobsOnServer > 1) {
            return false;
        }

        return true;
    }

    /**
     * With a non-empty set, it returns stop actions for jobs on servers dropped from the set,
     * followed by stop actions for jobs over each server's limit. With a null or empty set, every
     * job on every used server gets a stop action.
     */
    public ReplicationJobStopActions getReplicationJobStopActions(Set<String> serverUUIDs) {
        LOG.debug("getReplicationJobStopActions serverUUIDs=" + serverUUIDs);
        // Computed before the branch but read only in the else branch.
        Set<String> currentlyUsedServerUUIDs = this.currentReplicationJobs.getUsedServerUUIDs();

        ReplicationJobStopActions stopActions = new ReplicationJobStopActions(this.transactionId);
        if (serverUUIDs != null && !serverUUIDs.isEmpty()) {
            stopActions.addAll(this.createReplicationJobStopActionsForStoppedServers(serverUUIDs));
            stopActions.addAll(this.createReplicationStopActionsForMaxedOutServers(serverUUIDs));
        } else {
            stopActions.addAll(this.createReplicationJobStopActionsForNoLongerExistingServers(currentlyUsedServerUUIDs));
        }
        return stopActions;
    }

    /**
     * For each server that evaluateRemovedServerUUIDs returns for the given set, adds one stop
     * action per job on that server, tagged with that server UUID. An empty result gives an empty
     * list.
     */
    private List<ReplicationJobStopAction> createReplicationJobStopActionsForStoppedServers(Set<String> serverUUIDs) {
        LOG.debug("createReplicationJobStopActionsForStoppedServers serverUUIDs=" + serverUUIDs);
        List<ReplicationJobStopAction> stopActions = new ArrayList<>();

        Set<String> removedServerUUIDs = this.currentReplicationJobs.evaluateRemovedServerUUIDs(serverUUIDs);
        if (!removedServerUUIDs.isEmpty()) {

            for (String removedServerUUID : removedServerUUIDs) {
                Set<ReplicationJob> replicationJobs = this.currentReplicationJobs.getReplicationJobsByServerUUID(removedServerUUID);
                for (ReplicationJob replicationJobToStop : replicationJobs) {
                    ReplicationJobStopAction stopAction = new ReplicationJobStopAction(replicationJobToStop.getId(), removedServerUUID);
                    LOG.info(this.transactionId + ": The replication job with the ID '" + stopAction.getReplicationJobId() + "' belongs to a stopped server '" + stopAction.getServerUUID() + "' and must be stopped.");
                    stopActions.add(stopAction);
                }
            }
        }

        return stopActions;
    }

    /**
     * Walks the servers in the set's iteration order. The first servers, up to the must-have-max
     * count, may keep the max; every later server may keep only max - 1. Any jobs beyond that
     * limit are stopped.
     */
    private List<ReplicationJobStopAction> createReplicationStopActionsForMaxedOutServers(Set<String> serverUUIDs) {
        LOG.debug("createReplicationStopActionsForMaxedOutServers serverUUIDs=" + serverUUIDs);
        List<ReplicationJobStopAction> stopActions = new ArrayList<>();

        ReplicationJobsComputator jobsComputator = new ReplicationJobsComputator(this.currentReplicationJobs, serverUUIDs);

        int processedServersWithMaxJobs = 0;
        for (String serverUUID : serverUUIDs) {
            Set<ReplicationJob> replicationJobs = this.currentReplicationJobs.getReplicationJobsByServerUUID(serverUUID);

            int currentNumberOfJobsOnServer = replicationJobs.size();
            int maxAllowedJobsOnServer = jobsComputator.getMaxJobsPerServer();
            // Example: if the max is 3, the must-have count is 1, and the servers hold 4, 3 and 2
            // jobs in iteration order, the first server may keep 3 and loses 1 job. The second may
            // keep 2 and loses 1. The third may keep 2 and loses none.
            if (processedServersWithMaxJobs >= jobsComputator.getNumberOfServersWhichMustHaveMaxJobs()) {
                maxAllowedJobsOnServer = jobsComputator.getMaxJobsPerServer() - 1;
            }

            if (currentNumberOfJobsOnServer > maxAllowedJobsOnServer) {
                int numberOfJobsToStop = currentNumberOfJobsOnServer - maxAllowedJobsOnServer;
                // The jobs to stop are the first ones in this list, so which jobs are chosen
                // follows the iteration order of the returned set.
                List<ReplicationJob> jobs = new ArrayList<>(replicationJobs);
                for (int i = 0; i < numberOfJobsToStop; i++) {
                    ReplicationJob replicationJobToStop = jobs.get(i);
                    ReplicationJobStopAction stopAction = new ReplicationJobStopAction(replicationJobToStop.getId(), serverUUID);
                    LOG.info(this.transactionId + ": The replication job with the ID '" + stopAction.getReplicationJobId() + "' belongs to a maxed-out server '" + stopAction.getServerUUID() + "' and must be stopped.");
                    stopActions.add(stopAction);
                }
            }

            // Counts servers that reach or exceed their limit, including those just trimmed, so
            // they use up the quota of servers allowed to keep the max.
            if (currentNumberOfJobsOnServer >= maxAllowedJobsOnServer) {
                processedServersWithMaxJobs++;
            }

        }

        return stopActions;
    }

    /**
     * Has no server filter: one stop action for each job on each server UUID passed in.
     */
    private List<ReplicationJobStopAction> createReplicationJobStopActionsForNoLongerExistingServers(Set<String> currentlyUsedServerUUIDs) {
        LOG.debug("createReplicationJobStopActionsForNoLongerExistingServers currentlyUsedServerUUIDs=" + currentlyUsedServerUUIDs);
        List<ReplicationJobStopAction> stopActions = new ArrayList<>();
        for (String usedServerUUID : currentlyUsedServerUUIDs) {
            Set<ReplicationJob> replicationJobs = this.currentReplicationJobs.getReplicationJobsByServerUUID(usedServerUUID);
            for (ReplicationJob replicationJobToStop : replicationJobs) {
                ReplicationJobStopAction stopAction = new ReplicationJobStopAction(replicationJobToStop.getId(), usedServerUUID);
                LOG.info(this.transactionId + ": The replication job with the ID '" + stopAction.getReplicationJobId() + "' belongs to a no longer existing server '" + stopAction.getServerUUID() + "' and must be stopped.");
                stopActions.add(stopAction);
            }
        }
        return stopActions;
    }

    /**
     * Collects the enabled jobs that are STOPPING or STOPPED and gives each one the server the
     * distributor returns next. A null or empty set, or no such jobs, yields an empty action list.
     */
    public ReplicationJobStartActions getReplicationJobStartActions(Set<String> serverUUIDs) {
        LOG.debug("getReplicationJobStartActions serverUUIDs=" + serverUUIDs);
        ReplicationJobStartActions actions = new ReplicationJobStartActions(this.transactionId);
        if (serverUUIDs != null && !serverUUIDs.isEmpty()) {
            List<ReplicationJob> replicationJobsToStart = new ArrayList<>();

            List<ReplicationJob> stoppedReplicationJobs = this.currentReplicationJobs
                    .getReplicationJobsByStates(List.of(ReplicationJob.State.STOPPING, ReplicationJob.State.STOPPED));
            for (ReplicationJob stoppedReplicationJob : stoppedReplicationJobs) {
                if (stoppedReplicationJob.isEnabled()) {
                    replicationJobsToStart.add(stoppedReplicationJob);
                }
            }

            if (!replicationJobsToStart.isEmpty()) {
                // Built only when there is something to start, and reused for every job in the
                // loop.
                ReplicationJobsPerServerDistributor jobsPerServerDistributor = new ReplicationJobsPerServerDistributor(serverUUIDs, this.currentReplicationJobs);
                for (ReplicationJob replicationJobToStart : replicationJobsToStart) {
                    String serverUuidWithFewestNumberOfJobs = jobsPerServerDistributor.getNextServerUuidWithFewestNumberOfJobs();
                    ReplicationJobStartAction startAction = new ReplicationJobStartAction(replicationJobToStart.getId(), serverUuidWithFewestNumberOfJobs);
                    LOG.info(this.transactionId + ": The replication job with the ID '" + startAction.getReplicationJobId() + "' gets started on server '" + startAction.getServerUUID() + "'.");
                    actions.add(startAction);
                }
            }
        }
        return actions;
    }


    /**
     * Runs three passes in a fixed order (removed, disabled, changed settings), and each pass
     * skips jobs that already have an action, so a job gets at most one action from them. If any
     * job is stopped, extra stop actions trim servers that are over their limit, computed on a
     * merged copy of the state.
     */
    public ReplicationJobStopActions getReplicationJobStopActions(ReplicationJobs latestReplicationJobs,
                                                                  Set<String> serverUUIDs) {
        LOG.debug("getReplicationJobStopActions latestReplicationJobs=" + latestReplicationJobs + ", serverUUIDs=" + serverUUIDs);
        ReplicationJobStopActions stopActions = new ReplicationJobStopActions(this.transactionId);

        Set<String> currentJobIDs = this.currentReplicationJobs.getReplicationJobIDs();
        Set<String> latestJobIDs = latestReplicationJobs.getReplicationJobIDs();

        // Jobs which no longer exist in the latest state must be stopped on their servers.
        Set<String> removedJobIDs = new HashSet<>(currentJobIDs);
        // Current IDs minus latest IDs. Example: current {a, b, c} and latest {b, c, d} leave {a}.
        removedJobIDs.removeAll(latestJobIDs);
        for (String removedJobID : removedJobIDs) {
            if (!stopActions.existsForReplicationJobId(removedJobID)) {
                ReplicationJob removedReplicationJob = this.currentReplicationJobs.getById(removedJobID);
                // A job that runs on no server needs no stop. Its server UUID comes from the held
                // job, because the latest state no longer has it.
                if (removedReplicationJob != null && removedReplicationJob.isRunningOnSomeServer()) {
                    ReplicationJobStopAction stopAction = new ReplicationJobStopAction(removedReplicationJob.getId(),
                            removedReplicationJob.getServerUUID());
                    LOG.info(this.transactionId + ": The replication job with the ID '" + stopAction.getReplicationJobId()
                            + "' does no longer exist and must be stopped on server '" + stopAction.getServerUUID() + "'.");
                    stopActions.add(stopAction);
                }
            }
        }

        // Jobs which are now disabled must be stopped on their servers.
        for (String jobID : latestJobIDs) {
            // Example: a job that was both disabled and changed is stopped once, by this pass, and
            // the settings pass then skips it.
            if (!stopActions.existsForReplicationJobId(jobID)) {
                ReplicationJob currentReplicationJob = this.currentReplicationJobs.getById(jobID);
                ReplicationJob latestReplicationJob = latestReplicationJobs.getById(jobID);

                if (currentReplicationJob != null && latestReplicationJob != null
                        && currentReplicationJob.isEnabled() && !latestReplicationJob.isEnabled()
                        && currentReplicationJob.isRunningOnSomeServer()) {
                    ReplicationJobStopAction stopAction = new ReplicationJobStopAction(currentReplicationJob.getId(),
                            currentReplicationJob.getServerUUID());
                    LOG.info(this.transactionId + ": The replication job with the ID '" + stopAction.getReplicationJobId()
                            + "' is now disabled and must be stopped on server '" + stopAction.getServerUUID() + "'.");
                    stopActions.add(stopAction);
                }
            }
        }

        // Jobs which have a different settings hash compared to the current ones
        // must be stopped on their servers.
        for (String jobID : latestJobIDs) {
            if (!stopActions.existsForReplicationJobId(jobID)) {
                ReplicationJob currentReplicationJob = this.currentReplicationJobs.getById(jobID);
                ReplicationJob latestReplicationJob = latestReplicationJobs.getById(jobID);

                // Only a difference in settings hash counts as an update here. The enabled flag
                // was already handled by the previous pass.
                if (currentReplicationJob != null && latestReplicationJob != null
                        && currentReplicationJob.getSettingsHash() != latestReplicationJob.getSettingsHash()
                        && currentReplicationJob.isRunningOnSomeServer()) {
                    ReplicationJobStopAction stopAction = new ReplicationJobStopAction(currentReplicationJob.getId(),
                            currentReplicationJob.getServerUUID());
                    LOG.info(this.transactionId + ": The replication job with the ID '" + stopAction.getReplicationJobId()
                            + "' has been updated and must be stopped on server '" + stopAction.getServerUUID() + "'.");
                    stopActions.add(stopAction);
                }
            }
        }

        // If jobs get stopped, check on a copy of the current state (updated with the
        // stop actions and the latest jobs) whether jobs are running on maxed-out servers.
        if (!stopActions.isEmpty()) {
            // Built from per-job copies made with the ReplicationJob copy constructor, so stop
            // actions and latest jobs are applied to this new container rather than to the held
            // jobs.
            ReplicationJobs tmpReplicationJobs = new ReplicationJobs();
            for (ReplicationJob job : this.currentReplicationJobs) {
                tmpReplicationJobs.add(new ReplicationJob(job));
            }
            // Stop actions are applied before the latest jobs are merged in. The computator and
            // the per-server sets below then read only this merged copy.
            tmpReplicationJobs.updateWithStopActions(stopActions);
            tmpReplicationJobs.updateWithLatestJobs(latestReplicationJobs);
            ReplicationJobsComputator jobsComputator = new ReplicationJobsComputator(tmpReplicationJobs, serverUUIDs);

            int processedServersWithMaxJobs = 0;
            for (String serverUUID : serverUUIDs) {
                Set<ReplicationJob> replicationJobsByServerUUID = tmpReplicationJobs.getReplicationJobsByServerUUID(serverUUID);

                // Same limit rule as the single-set trim: servers processed before the
                // must-have-max quota is used may keep the max, and later ones keep max - 1.
                int maxJobsOnServer = jobsComputator.getMaxJobsPerServer();
                if (processedServersWithMaxJobs >= jobsComputator.getNumberOfServersWhichMustHaveMaxJobs()) {
                    maxJobsOnServer = jobsComputator.getMaxJobsPerServer() - 1;
                }

                // A server over its limit counts toward the quota, like one exactly at it, so the
                // counter grows whenever a server reaches or passes its limit.
                if (replicationJobsByServerUUID.size() > maxJobsOnServer) {
                    processedServersWithMaxJobs++;
                    int numberOfJobsToStop = replicationJobsByServerUUID.size() - maxJobsOnServer;
                    List<ReplicationJob> jobs = new ArrayList<>(replicationJobsByServerUUID);
                    for (int i = 0; i < numberOfJobsToStop; i++) {
                        ReplicationJob replicationJobToStop = jobs.get(i);
                        ReplicationJobStopAction stopAction = new ReplicationJobStopAction(
                                replicationJobToStop.getId(), serverUUID);
                        LOG.info(this.transactionId + ": The replication job with the ID '"
                                + stopAction.getReplicationJobId() + "' runs on a maxed-out server '"
                                + stopAction.getServerUUID() + "' and must be stopped.");
                        // These trims go into the same list as the earlier stop actions, so the
                        // caller gets one combined result.
                        stopActions.add(stopAction);
                    }
                } else if (replicationJobsByServerUUID.size() == maxJobsOnServer) {
                    processedServersWithMaxJobs++;
                }
            }
        }

        return stopActions;
    }

    /**
     * Builds start actions for jobs that were re-enabled, are enabled with a changed settings hash,
     * are new and enabled, or are enabled in the current state, still in the latest one, but stopping
     * or stopped. Each job gets at most one action. A null or empty serverUUIDs yields no actions.
     */
    public ReplicationJobStartActions getReplicationJobStartActions(ReplicationJobs latestReplicationJobs,
                                                                    Set<String> serverUUIDs) {
        LOG.debug("getReplicationJobStartActions latestReplicationJobs=" + latestReplicationJobs + ", serverUUIDs=" + serverUUIDs);
        ReplicationJobStartActions actions = new ReplicationJobStartActions(this.transactionId);

        if (serverUUIDs != null && !serverUUIDs.isEmpty()) {
            Set<String> currentJobIDs = this.currentReplicationJobs.getReplicationJobIDs();
            Set<String> latestJobIDs = latestReplicationJobs.getReplicationJobIDs();
            // Built from the held jobs, not the latest ones, and shared by all four passes, so
            // each pick comes after the picks of earlier passes.
            ReplicationJobsPerServerDistributor jobsPerServerDistributor = new ReplicationJobsPerServerDistributor(
                    serverUUIDs, this.currentReplicationJobs);

            // Jobs which were disabled and are now enabled must be started.
            for (String jobID : latestJobIDs) {
                ReplicationJob currentReplicationJob = this.currentReplicationJobs.getById(jobID);
                ReplicationJob latestReplicationJob = latestReplicationJobs.getById(jobID);

                // This first pass runs while the action list is still empty, so it needs no check
                // for an existing action.
                if (currentReplicationJob != null && latestReplicationJob != null && !currentReplicationJob.isEnabled()
                        && latestReplicationJob.isEnabled()) {
                    String serverUuidWithFewestNumberOfJobs = jobsPerServerDistributor
                            .getNextServerUuidWithFewestNumberOfJobs();
                    ReplicationJobStartAction startAction = new ReplicationJobStartAction(jobID,
                            serverUuidWithFewestNumberOfJobs);
                    LOG.info(this.transactionId + ": The replication job with the ID '"
                            + startAction.getReplicationJobId() + "' is now enabled and must be started on server '"
                            + startAction.getServerUUID() + "'.");
                    actions.add(startAction);
                }
            }

            // Jobs which have a different settings hash must be started again.
            for (String jobID : latestJobIDs) {
                ReplicationJob currentReplicationJob = this.currentReplicationJobs.getById(jobID);
                ReplicationJob latestReplicationJob = latestReplicationJobs.getById(jobID);

                // A disabled job is not started, and a re-enabled one already has its start action.
                if (currentReplicationJob != null && latestReplicationJob != null && latestReplicationJob.isEnabled()
                        && !actions.existsForReplicationJobId(jobID)
                        && currentReplicationJob.getSettingsHash() != latestReplicationJob.getSettingsHash()) {
                    String serverUuidWithFewestNumberOfJobs = jobsPerServerDistributor
                            .getNextServerUuidWithFewestNumberOfJobs();
                    ReplicationJobStartAction startAction = new ReplicationJobStartAction(jobID,
                            serverUuidWithFewestNumberOfJobs);
                    LOG.info(this.transactionId + ": The replication job with the ID '"
                            + startAction.getReplicationJobId() + "' has been updated and must be started on server '"
                            + startAction.getServerUUID() + "'.");
                    actions.add(startAction);
                }
            }

            // Newly created jobs (which are enabled) must be started.
            Set<String> newJobIDs = new HashSet<>(latestJobIDs);
            // Latest IDs minus current IDs. Each ID comes from the latest jobs, so getById there
            // is expected to find it.
            newJobIDs.removeAll(currentJobIDs);
            for (String jobID : newJobIDs) {
                ReplicationJob replicationJob = latestReplicationJobs.getById(jobID);
                if (replicationJob.isEnabled()) {
                    String serverUuidWithFewestNumberOfJobs = jobsPerServerDistributor
                            .getNextServerUuidWithFewestNumberOfJobs();
                    ReplicationJobStartAction startAction = new ReplicationJobStartAction(jobID,
                            serverUuidWithFewestNumberOfJobs);
                    LOG.info(this.transactionId + ": The replication job with the ID '"
                            + startAction.getReplicationJobId() + "' is new (+ enabled) and must be started on server '"
                            + startAction.getServerUUID() + "'.");
                    actions.add(startAction);
                }
            }

            // Enabled jobs within the current state which are stopping or stopped must be started.
            for (String jobID : currentJobIDs) {
                // A job removed in the latest state is not started again, and a job that an
                // earlier pass starts already has its action and its server.
                if (!latestJobIDs.contains(jobID) || actions.existsForReplicationJobId(jobID)) {
                    continue;
                }
                ReplicationJob replicationJob = this.currentReplicationJobs.getById(jobID);
                // The enabled flag and the state checked here come from the held job, not the
                // latest one.
                if (replicationJob.isEnabled()) {
                    if (replicationJob.isInState(List.of(ReplicationJob.State.STOPPING, ReplicationJob.State.STOPPED))) {
                        String serverUuidWithFewestNumberOfJobs = jobsPerServerDistributor
                                .getNextServerUuidWithFewestNumberOfJobs();
                        ReplicationJobStartAction startAction = new ReplicationJobStartAction(jobID,
                                serverUuidWithFewestNumberOfJobs);
                        LOG.info(this.transactionId + ": The replication job with the ID '"
                                + startAction.getReplicationJobId() + "' is stopped (+ enabled) and must be started on server '"
                                + startAction.getServerUUID() + "'.");
                        actions.add(startAction);
                    } else {
                        LOG.info(this.transactionId + ": The replication job with the ID '" + replicationJob.getId()
                                + "' is enabled and already running on server '" + replicationJob.getServerUUID() + "'.");
                    }
                } else {
                    LOG.info(this.transactionId + ": The replication job with the ID '" + replicationJob.getId()
                            + "' is disabled and must not be started on any server.");
                }
            }
        }

        return actions;
    }

}
