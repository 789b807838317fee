/*
 * Spreads new replication jobs across servers: the constructor records how many jobs each given
 * server already holds, and each call to getNextServerUuidWithFewestNumberOfJobs picks the
 * least-loaded server and counts one more job against it, so repeated calls balance the load.
 */
package de.solnotor.bpc.opensearch.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;

class ReplicationJobsPerServerDistributor {

	private static final Logger LOGGER = Loggers.getLogger(ReplicationJobsPerServerDistributor.class, "os-bpc-plugin");

	private final Map<String, Integer> numberOfJobsPerServer = new HashMap<>();


	/**
	 * If either argument is null the map stays empty, so every later pick returns null.
	 */
	public ReplicationJobsPerServerDistributor(Set<String> serverUUIDs, ReplicationJobs currentReplicationJobs) {
		if (serverUUIDs != null && currentReplicationJobs != null) {
			for (String serverUUID : serverUUIDs) {
				Set<ReplicationJob> replicationJobsByServerUUID = currentReplicationJobs.getReplicationJobsByServerUUID(serverUUID);
				this.numberOfJobsPerServer.put(serverUUID, replicationJobsByServerUUID.size());
			}
		}
	}

	/**
	 * Servers absent from the map, including unknown ones, report zero.
	 */
	public int getNumberOfJobsOnServer(String serverUUID) {
		if (serverUUID != null && this.numberOfJobsPerServer.containsKey(serverUUID)) {
			return this.numberOfJobsPerServer.get(serverUUID);
		}
		return 0;
	}

	public String getNextServerUuidWithFewestNumberOfJobs() {
		LOGGER.debug("getNextServerUuidWithFewestNumberOfJobs");

		String serverUuidWithFewestNumberOfJobs = getServerUuidWithFewestNumberOfJobs(this.numberOfJobsPerServer);

		if (serverUuidWithFewestNumberOfJobs != null) {
			// Incrementing here lets the next call see the new load; with A=2 and B=0, two calls
			// return B, then both servers tie at 2.
			this.numberOfJobsPerServer.put(serverUuidWithFewestNumberOfJobs, this.numberOfJobsPerServer.get(serverUuidWithFewestNumberOfJobs) + 1);
		}

		return serverUuidWithFewestNumberOfJobs;
	}

	private String getServerUuidWithFewestNumberOfJobs(Map<String, Integer> numberOfJobsPerServerUUID) {
		LOGGER.debug("getServerUuidWithFewestNumberOfJobs numberOfJobsPerServerUUID={}", numberOfJobsPerServerUUID);

		String serverUuidwithLowestValue = null;
		Integer lowestValue = Integer.MAX_VALUE;

		for (String serverUUID : numberOfJobsPerServerUUID.keySet()) {
			Integer numberOfJobs = numberOfJobsPerServerUUID.get(serverUUID);
			// Strict less-than keeps the first minimum met, so ties follow HashMap iteration
			// order, which is unspecified.
			if (numberOfJobs < lowestValue) {
				serverUuidwithLowestValue = serverUUID;
				lowestValue = numberOfJobs;
			}
		}

		return serverUuidwithLowestValue;
	}

}
