/*
 * Listens for cluster state changes between doStart, which registers the listener, and doStop,
 * which removes it, and forwards node departures and arrivals to the Manager. Each change is
 * handed to a new thread that waits about one second before calling the Manager, so the cluster
 * state callback returns without blocking on that work.
 */
package de.solnotor.bpc.opensearch.plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.ClusterChangedEvent;
import org.opensearch.cluster.ClusterStateListener;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.logging.Loggers;

public class ClusterObserver {
    private final static Logger LOGGER = Loggers.getLogger(ClusterObserver.class, "os-bpc-plugin");

    private final ClusterService clusterService;
    private final ClusterStateListener clusterStateListener;
    private final Manager manager;

    public ClusterObserver(ClusterService clusterService, Manager manager) {
        LOGGER.debug("ClusterSettingsObserver clusterService={}, manager={}", clusterService, manager);
        this.clusterService = clusterService;
        this.manager = manager;
        this.clusterStateListener = new ClusterStateListener() {
            @Override
            public void clusterChanged(ClusterChangedEvent clusterChangedEvent) {
                // One event can carry both removals and additions. Removals are dispatched first,
                // but each runs on its own thread, so their Manager calls may finish in either
                // order.
                if (clusterChangedEvent.nodesRemoved()) {
                    ClusterObserver.this.onNodesRemovedFromCluster(clusterChangedEvent.nodesDelta().removedNodes());
                }
                if (clusterChangedEvent.nodesAdded()) {
                    ClusterObserver.this.onNodesAddedToCluster(clusterChangedEvent.nodesDelta().addedNodes());
                }
            }
        };
    }

    public void doStart() {
        LOGGER.debug("doStart");
        this.clusterService.addListener(clusterStateListener);
    }

    public void doStop() {
        LOGGER.debug("doStop");
        this.clusterService.removeListener(clusterStateListener);
    }

    /**
     * Null input yields an empty set, and nodes sharing a name collapse into one entry.
     */
    private Set<String> getNodeNames(List<DiscoveryNode> nodes) {
        Set<String> result = new HashSet<>();
        if (nodes != null) {
            for (DiscoveryNode node : nodes) {
                result.add(node.getName());
            }
        }
        return result;
    }

    private void onNodesRemovedFromCluster(List<DiscoveryNode> removedNodes) {
        LOGGER.debug("onNodesRemovedFromCluster removedNodes={}", removedNodes);
        Set<String> namesOfRemovedNodes = getNodeNames(removedNodes);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt cuts the wait short but is swallowed, and the Manager call
                    // below still runs.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                ClusterObserver.this.manager.unregisterRemovedOpenSearchNodes(namesOfRemovedNodes);
            }
        });
        t.start();
    }

    private void onNodesAddedToCluster(List<DiscoveryNode> addedNodes) {
        LOGGER.debug("onNodesAddedToCluster addedNodes={}", addedNodes);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
                // Passes the DiscoveryNode list itself, unlike the removal path, which passes only
                // node names.
                ClusterObserver.this.manager.handleJustAddedOpenSearchNodes(addedNodes);
            }
        });
        t.start();
    }
}
