/*
 * Reacts to cluster state changes once doStart has registered the listener, and stops after doStop
 * removes it. When nodes leave the cluster, it gathers their names and, after a one-second delay
 * on a new thread, asks the manager to unregister them. When metadata changes, it reads the
 * transient settings group under the ClusterSettings prefix and passes the connections,
 * masterServer and filters values to their handlers, in that order and under a static lock. Each
 * handler parses its JSON string into a map and skips it when it equals the last processed map.
 * Otherwise it builds domain objects and hands them to the manager.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.cluster.ClusterChangedEvent;
import org.opensearch.cluster.ClusterStateListener;
import org.opensearch.cluster.metadata.Metadata;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.Settings;

/**
 * Observes the cluster state: processes the transient cluster settings of the plugin and
 * unregisters nodes that were removed from the cluster.
 *
 * The following settings are managed by this class:
 *  - connections
 *  - masterServer
 *  - filters
 *
 */
public class ClusterSettingsObserver {

    private static final Logger LOG = Loggers.getLogger(ClusterSettingsObserver.class, "os-bpc-plugin");

    private final ClusterService clusterService;
    private final ClusterStateListener clusterStateListener;
    private final Manager manager;
    private final NodesInfo nodesInfo;

    /**
     * These hold the last map that was processed and are compared with equals to skip repeated
     * values. Each stays null until its first successful processing, so the first parsed non-null
     * map is never skipped.
     */
    private Map<String, Object> previousMasterServerMap;
    private Map<String, Object> previousConnectionsMap;
    private Map<String, Object> previousChangesFiltersMap;

    /**
     * The lock is static, so metadata processing is serialized across every instance in the JVM.
     * The previous-map fields are only written while it is held.
     */
    private static final Object METADATA_UPDATED_LOCK = new Object();

    public ClusterSettingsObserver(ClusterService clusterService, Manager manager, NodesInfo nodesInfo) {
        LOG.debug("ClusterSettingsObserver clusterService=" + clusterService + ", manager=" + manager + ", nodesInfo=" + nodesInfo);
        this.clusterService = clusterService;
        this.manager = manager;
        this.nodesInfo = nodesInfo;
        // The listener is only created here; it receives events after doStart passes it to the
        // cluster service.
        this.clusterStateListener = new ClusterStateListener() {
            @Override
            public void clusterChanged(ClusterChangedEvent clusterChangedEvent) {
                // One event can report removed nodes and changed metadata together, in which case
                // both branches run, node removal first.
                if (clusterChangedEvent.nodesRemoved()) {
                    processRemovedNodesFromCluster(clusterChangedEvent.nodesDelta().removedNodes());
                }
                if (clusterChangedEvent.metadataChanged()) {
                    processChangedClusterMetaData(clusterChangedEvent.state().getMetadata());
                }
            }
        };
    }

    public void doStart() {
        LOG.debug("doStart");
        clusterService.addListener(clusterStateListener);
    }

    public void doStop() {
        LOG.debug("doStop");
        clusterService.removeListener(clusterStateListener);
    }

    private void processRemovedNodesFromCluster(List<DiscoveryNode> removedNodes) {
        LOG.debug("processRemovedNodesFromCluster removedNodes=" + removedNodes);
        // The set keys on node names rather than node ids, and several removed nodes with the same
        // name collapse into one entry.
        Set<String> namesOfRemovedNodes = new HashSet<>();
        for (DiscoveryNode removedNode : removedNodes) {
            namesOfRemovedNodes.add(removedNode.getName());
        }
        // Each removal event starts its own thread, so the sleep never blocks the thread that
        // delivers cluster state events.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the thread is interrupted, the exception is swallowed and unregistering
                    // goes ahead at once.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {}
                manager.unregisterRemovedOpenSearchNodes(namesOfRemovedNodes);
            }
        });
        t.start();
    }

    private void processChangedClusterMetaData(Metadata metaData) {
        LOG.debug("processChangedClusterMetaData metaData=" + metaData);
        synchronized (METADATA_UPDATED_LOCK) {
            Settings allTransientSettings = metaData.transientSettings();
            // getAsGroups splits keys at their first dot, so a key such as
            // "os-bpc-plugin.connections" lands in the "os-bpc-plugin" group under the key
            // "connections".
            Settings osBpcPluginSettings = allTransientSettings.getAsGroups().get(ClusterSettings.TRANSIENT_SETTINGS_PREFIX);
            if (osBpcPluginSettings == null || osBpcPluginSettings.isEmpty()) {
                LOG.debug("Nothing to do, the transient bpc plugin settings do not exist at the moment");
                return;
            }
            // else
            LOG.debug("Processing updated plugin settings: " + osBpcPluginSettings);

            // Invalid JSON is caught and logged inside each handler, so a bad value in one setting
            // does not stop the handlers after it.
            processConnectionsSetting(osBpcPluginSettings.get("connections"));
            processMasterServerSetting(osBpcPluginSettings.get("masterServer"));
            processFiltersSetting(osBpcPluginSettings.get("filters"));
        }
    }

    /**
     * The masterServer setting is processed on all nodes, also on the master node.
     * Notice the setting is only processed when it differs from the previous setting value.
     * @param masterServerObject the setting value
     */
    private void processMasterServerSetting(Object masterServerObject) {
        LOG.debug("processMasterServerSetting masterServerObject=" + masterServerObject);
        // An absent setting leaves the previous map untouched. If the same value is set again
        // later, it is therefore treated as unchanged and skipped.
        if (masterServerObject == null) {
            return;
        } // else
        if (!(masterServerObject instanceof String)) {
            LOG.error("The 'masterServer' setting data type is not the expected String.");
            return;
        } // else
        try {
            Map<String, Object> masterServerMap = JsonUtil.asMap((String) masterServerObject);
            if (masterServerMap == null) {
                LOG.debug("No 'masterServer' setting value set at the moment");
                return;
            } // else
            // Map equality compares the parsed content, including nested maps and lists, rather
            // than the raw JSON text. Reformatted JSON with the same content counts as no update.
            if (previousMasterServerMap != null && previousMasterServerMap.equals(masterServerMap)) {
                LOG.debug("No 'masterServer' setting update detected");
                return;
            } // else
            MasterServerInfo masterServerInfo = new MasterServerInfo(masterServerMap);
            manager.processMasterServerInfoSetting(masterServerInfo);
            // The copy is stored only after the manager call returns. If that call throws, the
            // same value is processed again on the next metadata change.
            previousMasterServerMap = new HashMap<>(masterServerMap);
        } catch (IOException ex) {
            LOG.error("The 'masterServer' setting value is no valid JSON: " + masterServerObject, ex);
        }
    }

    /**
     * The BPC connections setting is processed on all nodes except the master node,
     * because the master node is the only one writing the setting.
     * Notice the setting is only processed when it differs from the previous setting value.
     * @param connectionsObject the setting value
     */
    private void processConnectionsSetting(Object connectionsObject) {
        LOG.debug("processConnectionsSetting connectionsObject=" + connectionsObject);
        if (connectionsObject == null) {
            return;
        } // else
        if (!(connectionsObject instanceof String)) {
            LOG.error("The 'connections' setting data type is not the expected String.");
            return;
        } // else
        // Exactly one of the two runnables runs. On the master node only a debug line is logged,
        // and the previous map is not updated.
        nodesInfo.ifThisNodeIsTheMasterNodeOrElse(
                // then:
                () -> LOG.debug("The 'connections' setting must not be processed on the master node, because it is the only one writing the setting."),
                // else:
                () -> processConnectionsSettingWhenNotOnMasterNode((String) connectionsObject)
        );
    }

    private void processConnectionsSettingWhenNotOnMasterNode(String connectionsAsJsonString) {
        LOG.debug("processConnectionsSettingWhenNotOnMasterNode connectionsAsJsonString=" + connectionsAsJsonString);
        try {
            Map<String, Object> connectionsMap = JsonUtil.asMap(connectionsAsJsonString);
            if (connectionsMap == null) {
                LOG.debug("No 'connections' setting value set at the moment");
                return;
            } // else
            if (previousConnectionsMap != null && previousConnectionsMap.equals(connectionsMap)) {
                LOG.debug("No 'connections' setting update detected");
                return;
            } // else
            // When createBpcConnections returns null, the previous map is not updated, so the same
            // JSON is parsed again on the next metadata change.
            Set<BpcConnection> connections = BpcConnections.createBpcConnections(connectionsMap);
            if (connections != null) {
                // The connections are only handed to the manager while its connection set has no
                // entries. Later differing values are recorded as previous but not applied.
                if (!manager.getConnections().hasEntries()) {
                    manager.getConnections().processBpcConnectionsSetting(connections);
                }
                previousConnectionsMap = new HashMap<>(connectionsMap);
            }
        } catch (IOException ex) {
            LOG.error("The 'connections' setting value is no valid JSON: " + connectionsAsJsonString, ex);
        }
    }

    /**
     * The filters setting is processed on all nodes except the master node,
     * because the master node is the only one writing the setting.
     * Notice the setting is only processed when it differs from the previous setting value.
     * @param changesFiltersObject the setting value
     */
    private void processFiltersSetting(Object changesFiltersObject) {
        LOG.debug("processFiltersSetting changesFiltersObject=" + changesFiltersObject);
        if (changesFiltersObject == null) {
            return;
        } // else
        if (!(changesFiltersObject instanceof String)) {
            LOG.error("The 'filters' setting data type is not the expected String.");
            return;
        } // else
        nodesInfo.ifThisNodeIsTheMasterNodeOrElse(
                // then:
                () -> LOG.debug("The 'filters' setting must not be processed on the master node, because it is the only one writing the setting."),
                // else:
                () -> processFiltersSettingWhenNotOnMasterNode((String) changesFiltersObject)
        );
    }

    private void processFiltersSettingWhenNotOnMasterNode(String changesFiltersAsJsonString) {
        LOG.debug("processFiltersSettingWhenNotOnMasterNode changesFiltersAsJsonString=" + changesFiltersAsJsonString);
        try {
            Map<String, Object> changesFiltersMap = JsonUtil.asMap(changesFiltersAsJsonString);
            if (changesFiltersMap == null) {
                LOG.debug("No 'filters' setting value set at the moment");
                return;
            } // else
            if (previousChangesFiltersMap != null && previousChangesFiltersMap.equals(changesFiltersMap)) {
                LOG.debug("No 'filters' setting update detected");
                return;
            } // else
            // Unlike connections, the filters are built by the manager's changes-filters instance
            // rather than by a static factory.
            Set<ChangesFilter> changesFilters = manager.getChangesFilters().createChangesFilters(changesFiltersMap);
            if (changesFilters != null) {
                // The filters are applied only before the changes filters are initialized. After
                // that, a new map is just remembered so that the same value is not rebuilt again.
                if (!manager.getChangesFilters().isInitialized()) {
                    manager.getChangesFilters().processChangesFilters(changesFilters);
                }
                previousChangesFiltersMap = new HashMap<>(changesFiltersMap);
            }
        } catch (IOException ex) {
            // After a parse failure the previous map is kept, so a later valid value is compared
            // against the last good one.
            LOG.error("The 'filters' setting value is no valid JSON: " + changesFiltersAsJsonString, ex);
        }
    }

}
