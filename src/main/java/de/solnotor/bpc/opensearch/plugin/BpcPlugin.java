/*
 * Wires the plugin into an OpenSearch node. The constructor publishes the instance statically.
 * createComponents builds the Manager and subscribes to cluster-state changes. The other hooks
 * register the websocket port setting, the transport actions with their handler classes, the REST
 * handlers, and a document listener on each index module the node creates. Cluster events pass the
 * names of created and deleted indices to the Manager. Document events reach it through
 * DocumentOperationListener, which pairs the pre and post hooks of each primary index operation
 * through a map keyed by operation identity. The listeners read the manager field when an event
 * arrives, so createComponents must already have run by then.
 */
package de.solnotor.bpc.opensearch.plugin;
import de.solnotor.bpc.opensearch.plugin.rest.action.backup.RestDeleteBackupJobOnMasterServerAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.backup.RestGetBackupJobInfosFromBpcMasterServerAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.backup.RestScheduleBackupJobOnMasterServerAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.backup.RestStartBackupJobOnMasterServerAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.config.RestGetConfigAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filter.RestAddChangesFilterAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filter.RestGetChangesFiltersAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filter.RestRemoveAllChangesFilterAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.filter.RestRemoveChangesFilterAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginBroadcastToAllExceptSenderWebsocketMessageReceivedAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginBroadcastToAllWebsocketMessageReceivedAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginBroadcastToWebsocketMessageReceivedAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginChangesFilterAddAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginChangesFilterRemoveAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginChangesFilterRemoveAllAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginConnectionAddedOrUpdatedAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginConnectionRemovedAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.interplugin.InterpluginIndexOperationAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestClearLookupJoinCachesOfReplicationJobsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestForcedStartOfReplicationJobAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestGetReplicationJobsDetailsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestGetReplicationJobsWithRuntimeStatsFromAllServersAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestManualStartOfTailsyncAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestRefreshLookupJoinsOfAllReplicationJobsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestRefreshLookupJoinsOfReplicationJobAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestRestartOfReplicationJobAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.replication.RestSetReplicationJobsAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.servers.RestGetConnectedMasterServerAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.servers.RestGetConnectedServersAction;
import de.solnotor.bpc.opensearch.plugin.rest.action.servers.RestSetMasterServerAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.delete.BackupJobDeleteAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.delete.TransportBackupJobDeleteAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.infos.BackupJobInfosAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.infos.TransportBackupJobInfosAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.schedule.BackupJobScheduleAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.schedule.TransportBackupJobScheduleAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.start.BackupJobStartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.start.TransportBackupJobStartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.addedorupdated.BpcConnectionAddedOrUpdatedAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.addedorupdated.TransportBpcConnectionAddedOrUpdatedAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.removed.BpcConnectionRemovedAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.removed.TransportBpcConnectionRemovedAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.to.BroadcastReceivedWebsocketMessageToAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.to.TransportBroadcastReceivedWebsocketMessageToAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toall.BroadcastReceivedWebsocketMessageToAllAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toall.TransportBroadcastReceivedWebsocketMessageToAllAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toallexceptsender.BroadcastReceivedWebsocketMessageToAllExceptSenderAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toallexceptsender.TransportBroadcastReceivedWebsocketMessageToAllExceptSenderAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.add.ChangesFilterAddAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.add.TransportChangesFilterAddAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.remove.ChangesFilterRemoveAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.remove.TransportChangesFilterRemoveAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.removeall.ChangesFilterRemoveAllAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.removeall.TransportChangesFilterRemoveAllAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.indexoperation.IndexOperationAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.indexoperation.TransportIndexOperationAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.initializemodel.InitializeModelAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.initializemodel.TransportInitializeModelAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.masterserver.MasterServerSetAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.masterserver.TransportMasterServerSetAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.acknowledged.ReplicationJobActionAcknowledgedAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.acknowledged.TransportReplicationJobActionAcknowledgedAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.forcedstart.ReplicationJobForcedStartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.forcedstart.TransportReplicationJobForcedStartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.restart.ReplicationJobRestartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.restart.TransportReplicationJobRestartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.start.ReplicationJobStartActionsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.start.TransportReplicationJobStartActionsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.stop.ReplicationJobStopActionsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.stop.TransportReplicationJobStopActionsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.tailsyncstart.TailsyncManualStartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.tailsyncstart.TransportTailsyncManualStartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.set.ReplicationJobsSetAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.set.TransportReplicationJobsSetAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.setmodel.ReplicationJobsSetModelAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.setmodel.TransportReplicationJobsSetModelAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.stats.ReplicationJobStatsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.stats.TransportReplicationJobStatsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.clearcaches.ReplicationJobsClearLookupJoinCachesAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.clearcaches.TransportReplicationJobsClearLookupJoinCachesAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refresh.ReplicationJobRefreshLookupJoinsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refresh.TransportReplicationJobRefreshLookupJoinsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refreshalll.ReplicationJobsRefreshAllLookupJoinsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refreshalll.TransportReplicationJobsRefreshAllLookupJoinsAction;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.opensearch.action.ActionRequest;
import org.opensearch.client.Client;
import org.opensearch.cluster.ClusterChangedEvent;
import org.opensearch.cluster.metadata.IndexNameExpressionResolver;
import org.opensearch.cluster.node.DiscoveryNodes;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.IndexScopedSettings;
import org.opensearch.common.settings.Setting;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.settings.SettingsFilter;
import org.opensearch.core.action.ActionResponse;
import org.opensearch.core.common.io.stream.NamedWriteableRegistry;
import org.opensearch.core.index.Index;
import org.opensearch.core.index.shard.ShardId;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.env.Environment;
import org.opensearch.env.NodeEnvironment;
import org.opensearch.index.IndexModule;
import org.opensearch.index.engine.Engine;
import org.opensearch.index.shard.IndexingOperationListener;
import org.opensearch.plugins.ActionPlugin;
import org.opensearch.plugins.Plugin;
import org.opensearch.repositories.RepositoriesService;
import org.opensearch.rest.RestController;
import org.opensearch.rest.RestHandler;
import org.opensearch.script.ScriptService;
import org.opensearch.threadpool.ThreadPool;
import org.opensearch.watcher.ResourceWatcherService;

/**
 * The plugin's entry point, loaded by OpenSearch. It creates the node's Manager and hands it the
 * cluster's index and document events.
 */
public class BpcPlugin extends Plugin implements ActionPlugin {

    /**
     * Log4j logger obtained through OpenSearch's Loggers helper, with os-bpc-plugin as a prefix so
     * the plugin's lines can be told apart in the node log; here only createComponents writes to
     * it.
     */
    private static final Logger LOG = Loggers.getLogger(BpcPlugin.class, "os-bpc-plugin");

    /**
     * Port used when os-bpc-plugin.websocket.port is absent from the node settings; the setting
     * below takes it as its default.
     */
    public static final int DEFAULT_WEBSOCKET_PORT = 8887;

    /**
     * Node-scoped integer setting bounded to 1 through 65535, so a value such as 0 or 70000 fails
     * validation when the node settings are read. OpenSearch accepts the key in the node
     * configuration only because getSettings returns this object.
     */
    public static final Setting<Integer> WEBSOCKET_PORT_SETTING =
            Setting.intSetting("os-bpc-plugin.websocket.port", DEFAULT_WEBSOCKET_PORT, 1, 65535, Setting.Property.NodeScope);

    /**
     * Static handle set in the constructor, so code that holds no reference to the plugin can
     * still reach it and its Manager. Each new BpcPlugin overwrites it, and it is null until one
     * is constructed.
     */
    private static BpcPlugin instance;

    /**
     * Created in createComponents and null before that. The cluster listener and every
     * DocumentOperationListener share it and read it at event time.
     */
    private Manager manager;

    /**
     * OpenSearch creates the plugin through this no-argument constructor while loading plugins,
     * before it calls createComponents, so the static instance exists before the manager does.
     */
    public BpcPlugin() {
        instance = this;
    }

    public static BpcPlugin getInstance() {
        return instance;
    }

    /**
     * Null until createComponents has assigned the manager, so callers running earlier must handle
     * a null result.
     */
    public Manager getManager() {
        return manager;
    }

    /**
     * Reads the key directly from the given settings and skips the bounds of the Setting objects,
     * so the default is returned only when the key is absent. A present value that is not an
     * integer makes Settings.getAsInt throw instead of falling back. Example: with no entry for
     * os-bpc-plugin.websocket.port and default 8887 it returns 8887, while a configured 70000 is
     * returned unchecked.
     */
    public static int getSettingsValueAsInt(Settings settings, String key, int defaultValue) {
        return settings.getAsInt(key, defaultValue);
    }

    /**
     * Builds the Manager from the node client, the cluster service and the node-level settings,
     * then adds the cluster listener. The manager is assigned before the listener is added, so the
     * listener never sees it null. Returning it as a component lets OpenSearch's injector supply
     * it to classes the node constructs.
     */
    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry, Environment environment,
                                               NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        LOG.debug("createComponents");
        manager = new Manager(client, clusterService, environment.settings());
        // Every node tells its own connected servers, so each server hears of an index once.
        clusterService.addListener((ClusterChangedEvent event) -> {
            // indicesCreated lists the index names present in the new cluster state but not in the
            // previous one. This listener runs on each node for every applied state.
            for (String indexName : event.indicesCreated()) {
                manager.onIndexCreated(indexName);
            }
            // indicesDeleted yields Index objects holding a name and a UUID, and only the name is
            // passed on. A deleted index and a later index recreated under the same name therefore
            // look alike to the Manager.
            for (Index index : event.indicesDeleted()) {
                manager.onIndexDeleted(index.getName());
            }
        });
        // An immutable one-element list; the Manager is the only component this plugin registers.
        return List.of(manager);
    }

    /**
     * Every custom setting must be returned here. Otherwise a node configured with
     * os-bpc-plugin.websocket.port refuses to start because the key is unknown.
     */
    @Override
    public List<Setting<?>> getSettings() {
        return List.of(WEBSOCKET_PORT_SETTING);
    }

    /**
     * Called for each index module the node builds, that is, for each index with shards on this
     * node. Every call attaches a new listener with its own pending map, which all of that index's
     * shards on this node share.
     */
    @Override
    public void onIndexModule(IndexModule indexModule) {
        indexModule.addIndexOperationListener(new DocumentOperationListener());
    }

    /**
     * Pairs each action type singleton with the transport class OpenSearch instantiates to handle
     * it on the node that receives the request. A client call with an action type missing from
     * this list fails because no handler is registered for it. The order of the entries has no
     * effect.
     */
    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        return List.of(
                new ActionHandler<>(ChangesFilterAddAction.INSTANCE, TransportChangesFilterAddAction.class),
                new ActionHandler<>(ChangesFilterRemoveAction.INSTANCE, TransportChangesFilterRemoveAction.class),
                new ActionHandler<>(ChangesFilterRemoveAllAction.INSTANCE, TransportChangesFilterRemoveAllAction.class),
                new ActionHandler<>(InitializeModelAction.INSTANCE, TransportInitializeModelAction.class),
                new ActionHandler<>(ReplicationJobsSetModelAction.INSTANCE, TransportReplicationJobsSetModelAction.class),
                new ActionHandler<>(BpcConnectionAddedOrUpdatedAction.INSTANCE, TransportBpcConnectionAddedOrUpdatedAction.class),
                new ActionHandler<>(BpcConnectionRemovedAction.INSTANCE, TransportBpcConnectionRemovedAction.class),
                new ActionHandler<>(MasterServerSetAction.INSTANCE, TransportMasterServerSetAction.class),
                new ActionHandler<>(IndexOperationAction.INSTANCE, TransportIndexOperationAction.class),
                new ActionHandler<>(BroadcastReceivedWebsocketMessageToAllAction.INSTANCE, TransportBroadcastReceivedWebsocketMessageToAllAction.class),
                new ActionHandler<>(BroadcastReceivedWebsocketMessageToAllExceptSenderAction.INSTANCE, TransportBroadcastReceivedWebsocketMessageToAllExceptSenderAction.class),
                new ActionHandler<>(BroadcastReceivedWebsocketMessageToAction.INSTANCE, TransportBroadcastReceivedWebsocketMessageToAction.class),
                new ActionHandler<>(ReplicationJobsSetAction.INSTANCE, TransportReplicationJobsSetAction.class),
                new ActionHandler<>(ReplicationJobStartActionsAction.INSTANCE, TransportReplicationJobStartActionsAction.class),
                new ActionHandler<>(ReplicationJobStopActionsAction.INSTANCE, TransportReplicationJobStopActionsAction.class),
                new ActionHandler<>(ReplicationJobActionAcknowledgedAction.INSTANCE, TransportReplicationJobActionAcknowledgedAction.class),
                new ActionHandler<>(ReplicationJobForcedStartAction.INSTANCE, TransportReplicationJobForcedStartAction.class),
                new ActionHandler<>(ReplicationJobRestartAction.INSTANCE, TransportReplicationJobRestartAction.class),
                new ActionHandler<>(ReplicationJobRefreshLookupJoinsAction.INSTANCE, TransportReplicationJobRefreshLookupJoinsAction.class),
                new ActionHandler<>(ReplicationJobsRefreshAllLookupJoinsAction.INSTANCE, TransportReplicationJobsRefreshAllLookupJoinsAction.class),
                new ActionHandler<>(ReplicationJobsClearLookupJoinCachesAction.INSTANCE, TransportReplicationJobsClearLookupJoinCachesAction.class),
                new ActionHandler<>(ReplicationJobStatsAction.INSTANCE, TransportReplicationJobStatsAction.class),
                new ActionHandler<>(TailsyncManualStartAction.INSTANCE, TransportTailsyncManualStartAction.class),
                new ActionHandler<>(BackupJobScheduleAction.INSTANCE, TransportBackupJobScheduleAction.class),
                new ActionHandler<>(BackupJobDeleteAction.INSTANCE, TransportBackupJobDeleteAction.class),
                new ActionHandler<>(BackupJobStartAction.INSTANCE, TransportBackupJobStartAction.class),
                new ActionHandler<>(BackupJobInfosAction.INSTANCE, TransportBackupJobInfosAction.class)
        );
    }

    /**
     * Each handler declares its own routes. Only the config handler receives the node settings,
     * and the other parameters go unused here.
     */
    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController,
                                             org.opensearch.common.settings.ClusterSettings clusterSettings,
                                             IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
                                             IndexNameExpressionResolver indexNameExpressionResolver,
                                             Supplier<DiscoveryNodes> nodesInCluster) {
        // An immutable list, so a new endpoint needs a new instance here. Two handlers claiming
        // the same method and path make registration fail.
        return List.of(
                new RestDeleteBackupJobOnMasterServerAction(),
                new RestGetBackupJobInfosFromBpcMasterServerAction(),
                new RestScheduleBackupJobOnMasterServerAction(),
                new RestStartBackupJobOnMasterServerAction(),
                new RestGetConfigAction(settings),
                new RestAddChangesFilterAction(),
                new RestGetChangesFiltersAction(),
                new RestRemoveAllChangesFilterAction(),
                new RestRemoveChangesFilterAction(),
                new InterpluginBroadcastToAllExceptSenderWebsocketMessageReceivedAction(),
                new InterpluginBroadcastToAllWebsocketMessageReceivedAction(),
                new InterpluginBroadcastToWebsocketMessageReceivedAction(),
                new InterpluginChangesFilterAddAction(),
                new InterpluginChangesFilterRemoveAction(),
                new InterpluginChangesFilterRemoveAllAction(),
                new InterpluginConnectionAddedOrUpdatedAction(),
                new InterpluginConnectionRemovedAction(),
                new InterpluginIndexOperationAction(),
                new RestClearLookupJoinCachesOfReplicationJobsAction(),
                new RestForcedStartOfReplicationJobAction(),
                new RestGetReplicationJobsDetailsAction(),
                new RestGetReplicationJobsWithRuntimeStatsFromAllServersAction(),
                new RestManualStartOfTailsyncAction(),
                new RestRefreshLookupJoinsOfAllReplicationJobsAction(),
                new RestRefreshLookupJoinsOfReplicationJobAction(),
                new RestRestartOfReplicationJobAction(),
                new RestSetReplicationJobsAction(),
                new RestGetConnectedMasterServerAction(),
                new RestGetConnectedServersAction(),
                new RestSetMasterServerAction()
        );
    }

    /**
     * Reports document operations on primary shards only, so each operation is reported once.
     */
    private class DocumentOperationListener implements IndexingOperationListener {

        /**
         * The pre hook's result per running operation, handed to the post hook.
         */
        private final Map<Engine.Index, Boolean> identicalSourcesByOperation = Collections.synchronizedMap(new IdentityHashMap<>());

        /**
         * Runs before the engine applies the write. On the primary it passes the index name and
         * operation to the Manager and stores the Boolean answer under the operation object
         * itself, which postIndex receives again. The map is identity-based and synchronized
         * because shards of one index on this node index on parallel threads. The operation is
         * returned unchanged, so the write itself is never altered.
         */
        @Override
        public Engine.Index preIndex(ShardId shardId, Engine.Index operation) {
            // Replica, peer-recovery and translog-replay operations carry other origins and are
            // skipped. Nothing is stored for them, and postIndex ignores them too.
            if (operation.origin() == Engine.Operation.Origin.PRIMARY) {
                identicalSourcesByOperation.put(operation, manager.onPreIndexDocumentOperation(shardId.getIndexName(), operation));
            }
            return operation;
        }

        /**
         * Handles a completed write. The entry is removed before the result is checked, so
         * unsuccessful results still clear it and the map does not grow with each write.
         */
        @Override
        public void postIndex(ShardId shardId, Engine.Index index, Engine.IndexResult result) {
            if (index.origin() == Engine.Operation.Origin.PRIMARY) {
                Boolean identicalSources = identicalSourcesByOperation.remove(index);
                // Only a SUCCESS result reaches the Manager, together with the Boolean stored by
                // the pre hook.
                if (result.getResultType() == Engine.Result.Type.SUCCESS) {
                    // The primary's operation holds the requested version (MATCH_ANY), the result the document's new one.
                    manager.onPostIndexDocumentOperation(shardId.getIndexName(), new Engine.Index(index.uid(), index.parsedDoc(), result.getSeqNo(), index.primaryTerm(), result.getVersion(),
                            index.versionType(), index.origin(), index.startTime(), index.getAutoGeneratedIdTimestamp(), index.isRetry(), index.getIfSeqNo(), index.getIfPrimaryTerm()), identicalSources);
                }
            }
        }

        /**
         * Called when the engine throws instead of returning a result. The entry is dropped so the
         * pending map stays bounded, and nothing is reported. No origin check is needed, since
         * removing an absent key does nothing.
         */
        @Override
        public void postIndex(ShardId shardId, Engine.Index index, Exception ex) {
            identicalSourcesByOperation.remove(index);
        }

        /**
         * Deletes have no pre hook, so nothing is stored for them; only the document id and the
         * result's version go to the Manager. The version is the one after the delete: deleting a
         * document at version 3 reports 4. The result's found flag is not consulted.
         */
        @Override
        public void postDelete(ShardId shardId, Engine.Delete delete, Engine.DeleteResult result) {
            if (delete.origin() == Engine.Operation.Origin.PRIMARY && result.getResultType() == Engine.Result.Type.SUCCESS) {
                manager.onDeleteDocumentOperation(shardId.getIndexName(), delete.id(), result.getVersion());
            }
        }
    }
}
