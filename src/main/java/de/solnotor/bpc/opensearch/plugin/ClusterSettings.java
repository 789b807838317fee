package de.solnotor.bpc.opensearch.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.Logger;
import org.opensearch.core.action.ActionListener;
import org.opensearch.action.admin.cluster.settings.ClusterUpdateSettingsRequest;
import org.opensearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import org.opensearch.action.admin.cluster.state.ClusterStateRequest;
import org.opensearch.action.admin.cluster.state.ClusterStateResponse;
import org.opensearch.client.Client;
import org.opensearch.client.ClusterAdminClient;
import org.opensearch.client.Requests;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.Settings;

/**
 * Reads and writes this plugin's transient cluster settings, all kept below the
 * TRANSIENT_SETTINGS_PREFIX group. The blocking getters wait on the asynchronous ones.
 */
public class ClusterSettings {

    private static final Logger LOG = Loggers.getLogger(ClusterSettings.class, "os-bpc-plugin");
    /**
     * The group key used both when writing (structuredSettingName) and when reading (getAsGroups).
     * ClusterSettingsObserver reads it too, so a change affects every reader and writer.
     */
    public static String TRANSIENT_SETTINGS_PREFIX = "os-bpc-plugin";

    private final Client client;

    /**
     * Static, so it is shared by all instances. It serializes only the submission of requests.
     * Callbacks run later and outside the lock.
     */
    private static final Object CLUSTER_SETTINGS_LOCK = new Object();

    public ClusterSettings(Client client) {
        LOG.debug("ClusterSettings client=" + client);
        this.client = client;
    }

    /**
     * Returns the given setting name prepended with the plugin transient settings prefix: <code>"plugin_name.xxx"</code>
     * @param name the plain given setting name without prefix
     * @return the setting name prepended with the plugin transient settings prefix
     */
    public static String structuredSettingName(String name) {
        // Idempotent: "filters" becomes "os-bpc-plugin.filters", and "os-bpc-plugin.filters" is
        // returned unchanged. The dot is required, so the bare prefix gets prefixed again.
        if (name.startsWith(TRANSIENT_SETTINGS_PREFIX + ".")) {
            return name;
        } // else
        return TRANSIENT_SETTINGS_PREFIX + "." + name;
    }

    /**
     * Returns the plain setting name without the plugin transient settings prefix
     * @param structuredSettingName the structured setting name with prefix
     * @return the plain setting name without the prefix
     */
    public static String extractSettingName(String structuredSettingName) {
        // Inverse of structuredSettingName: "os-bpc-plugin.filters" becomes "filters". Names
        // without the prefix and dot are returned as they are.
        if (structuredSettingName.startsWith(TRANSIENT_SETTINGS_PREFIX + ".")) {
            return structuredSettingName.substring((TRANSIENT_SETTINGS_PREFIX + ".").length());
        } // else
        return structuredSettingName;
    }

    /**
     * Sets a transient cluster setting of the plugin.
     * All plugin transient settings are added to the <em>plugin_name</em> setting group,
     * so the given name is prefixed with <em>plugin_name</em> if it isn't already.
     * The listener fails if the update is not acknowledged.
     * @param name the plain or structured setting name
     * @param value the setting value
     * @param onComplete the listener
     */
    public void setTransientSetting(String name, Object value, ActionListener<ClusterUpdateSettingsResponse> onComplete) {
        LOG.debug("setTransientSetting name=" + name + ", value=" + value + ", onComplete=...");
        synchronized (CLUSTER_SETTINGS_LOCK) {
            ClusterAdminClient clusterAdminClient = client.admin().cluster();
            String structuredSettingName = structuredSettingName(name);
            Map<String, Object> settingsToUpdate = new HashMap<>();
            settingsToUpdate.put(structuredSettingName, value);
            ClusterUpdateSettingsRequest settingsUpdateRequest = new ClusterUpdateSettingsRequest();
            // Transient settings do not survive a full cluster restart.
            settingsUpdateRequest.transientSettings(settingsToUpdate);
            clusterAdminClient.updateSettings(settingsUpdateRequest, new ActionListener<ClusterUpdateSettingsResponse>() {
                @Override
                public void onResponse(ClusterUpdateSettingsResponse clusterUpdateSettingsResponse) {
                    // The caller sees success only for an acknowledged update. Otherwise it gets a
                    // failure naming the setting and value.
                    if (clusterUpdateSettingsResponse.isAcknowledged()) {
                        onComplete.onResponse(clusterUpdateSettingsResponse);
                    } else {
                        onComplete.onFailure(new Exception("Failed to set the transient setting '" + structuredSettingName + "' to '" + value + "' (not acknowledged)."));
                    }
                }

                @Override
                public void onFailure(Exception ex) {
                    onComplete.onFailure(new Exception("Failed to set the transient setting '" + structuredSettingName + "' to '" + value + "'.", ex));
                }
            });
        }
    }

    /**
     * Blocks the current thread and returns the current value of the given transient plugin setting name or null.
     * @param name the plain or structured setting name
     * @return the value set or null
     * @throws InterruptedException if interrupted while waiting
     */
    public Object getTransientSettingValue(String name) throws InterruptedException {
        LOG.debug("getTransientSettingValue name=" + name);
        // Single-element array so the anonymous listener can write the result. It stays null on
        // failure.
        Object[] requestedSettingValue = {null};
        // Both paths count down in finally, so await returns even if logging throws.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        getTransientSettingValue(name, new ActionListener<Object>() {
            @Override
            public void onResponse(Object settingValue) {
                try {
                    requestedSettingValue[0] = settingValue; // might be null
                } finally {
                    countDownLatch.countDown();
                }
            }
            @Override
            public void onFailure(Exception ex) {
                try {
                    // The failure is logged and swallowed. The caller gets null, the same as for
                    // an unset setting.
                    LOG.error("Failed to get the transient setting.", ex);
                } finally {
                    countDownLatch.countDown();
                }
            }
        });
        // No timeout: this blocks until one of the listener methods runs.
        countDownLatch.await();
        return requestedSettingValue[0];
    }

    /**
     * Blocks the current thread and returns the current value of all transient plugin settings.
     * Notice it returns the settings name without plugin name prefix and without group name and without separator.
     * @return all transient plugin settings map
     * @throws InterruptedException if interrupted while waiting
     */
    public Map<String, Object> getTransientSettings() throws InterruptedException {
        LOG.debug("getTransientSettings");
        // Stays empty on failure, so a failed read looks like having no settings.
        Map<String, Object> result = new HashMap<>();
        CountDownLatch clusterStateLatch = new CountDownLatch(1);
        getTransientSettings(new ActionListener<Map<String, Object>>() {
            @Override
            public void onResponse(Map<String, Object> settingNameAndValueMap) {
                try {
                    result.putAll(settingNameAndValueMap);
                } finally {
                    clusterStateLatch.countDown();
                }
            }
            @Override
            public void onFailure(Exception ex) {
                try {
                    LOG.error("Failed to get the transient settings.", ex);
                } finally {
                    clusterStateLatch.countDown();
                }
            }
        });
        clusterStateLatch.await();
        return result;
    }

    /**
     * Passes the matching plugin setting value to the listener, or null if it is not set.
     * @param name the plain setting name or the structured setting name
     * @param onComplete the callback
     */
    public void getTransientSettingValue(String name, ActionListener<Object> onComplete) {
        LOG.debug("getTransientSettingValue name=" + name + ", onComplete=...");
        getTransientSettings(new ActionListener<Map<String, Object>>() {
            @Override
            public void onResponse(Map<String, Object> settingNameAndValueMap) {
                // Strips the prefix because the map keys are relative to the group. Plain and
                // structured names both find the same entry.
                onComplete.onResponse(settingNameAndValueMap.get(extractSettingName(name)));
            }

            @Override
            public void onFailure(Exception ex) {
                onComplete.onFailure(ex);
            }
        });
    }

    public void getTransientSettings(ActionListener<Map<String, Object>> onComplete) {
        LOG.debug("getTransientSettings onComplete=...");
        synchronized (CLUSTER_SETTINGS_LOCK) {
            ClusterAdminClient clusterAdminClient = client.admin().cluster();
            // Transient settings live in the metadata, so the routing table, nodes and customs are
            // left out of the response.
            ClusterStateRequest clusterStateRequest = Requests.clusterStateRequest().metadata(true).customs(false).routingTable(false).nodes(false);
            clusterAdminClient.state(clusterStateRequest, new ActionListener<ClusterStateResponse>() {
                @Override
                public void onResponse(ClusterStateResponse clusterStateResponse) {
                    Settings allTransientSettings = clusterStateResponse.getState().metadata().transientSettings();
                    // getAsGroups splits keys at the first dot. This yields null when no key
                    // starts with the prefix and a dot.
                    Settings esBpcPluginSettings = allTransientSettings.getAsGroups().get(TRANSIENT_SETTINGS_PREFIX);
                    Map<String, Object> settingsNameAndValueMap = new HashMap<>();
                    // A missing or empty group yields an empty map, not a failure.
                    if (esBpcPluginSettings != null && !esBpcPluginSettings.isEmpty()) {
                        for (String name : esBpcPluginSettings.names()) {
                            // Values arrive as Strings, because Settings.get returns the string
                            // form.
                            settingsNameAndValueMap.put(name, esBpcPluginSettings.get(name));
                        }
                    }
                    onComplete.onResponse(settingsNameAndValueMap);
                }
                @Override
                public void onFailure(Exception ex) {
                    onComplete.onFailure(ex);
                }
            });
        }
    }

}
