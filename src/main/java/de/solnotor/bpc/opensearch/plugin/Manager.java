/*
 * Connects OpenSearch nodes with BPC servers. A websocket server bound to localhost accepts BPC
 * server sessions, and each node keeps its own model of the master server, the connections, the
 * changes filters and the replication jobs. Websocket messages and index hooks enter through the
 * process and on methods, which pass them to transport actions with client.execute; nodes
 * receiving those actions call the forward, process and OnConnectedServers methods, which send
 * websocket messages through the connection registry. On the cluster master node a single-thread
 * checker redistributes replication jobs and pushes the job model to the other nodes. Blocking
 * queries match answers to requests by communication id.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobDeleteActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosGetActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobScheduleActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.BackupJobStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterAddActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ChangesFilterRemoveAllActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.IndexOperationDTO;
import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobActionAcknowledgementDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobForcedStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobRestartActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobStatsGetActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsClearLookupJoinCachesActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsRefreshLookupJoinsActionDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromAllServersDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ReplicationJobsWithRuntimeStatsFromServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.dto.TailsyncManualStartActionDTO;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.delete.BackupJobDeleteAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.delete.BackupJobDeleteRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.delete.BackupJobDeleteResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.schedule.BackupJobScheduleAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.schedule.BackupJobScheduleRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.backupjob.schedule.BackupJobScheduleResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.addedorupdated.BpcConnectionAddedOrUpdatedAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.addedorupdated.BpcConnectionAddedOrUpdatedRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.addedorupdated.BpcConnectionAddedOrUpdatedResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.removed.BpcConnectionRemovedAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.removed.BpcConnectionRemovedRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.bpcconnection.removed.BpcConnectionRemovedResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.to.BroadcastReceivedWebsocketMessageToAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.to.BroadcastReceivedWebsocketMessageToRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.to.BroadcastReceivedWebsocketMessageToResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toall.BroadcastReceivedWebsocketMessageToAllAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toall.BroadcastReceivedWebsocketMessageToAllRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toall.BroadcastReceivedWebsocketMessageToAllResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toallexceptsender.BroadcastReceivedWebsocketMessageToAllExceptSenderAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toallexceptsender.BroadcastReceivedWebsocketMessageToAllExceptSenderRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.broadcastwebsocketmessage.toallexceptsender.BroadcastReceivedWebsocketMessageToAllExceptSenderResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.add.ChangesFilterAddAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.add.ChangesFilterAddRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.add.ChangesFilterAddResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.remove.ChangesFilterRemoveAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.remove.ChangesFilterRemoveRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.remove.ChangesFilterRemoveResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.removeall.ChangesFilterRemoveAllAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.removeall.ChangesFilterRemoveAllRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.changesfilter.removeall.ChangesFilterRemoveAllResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.indexoperation.IndexOperationAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.indexoperation.IndexOperationRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.indexoperation.IndexOperationResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.initializemodel.InitializeModelAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.initializemodel.InitializeModelRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.initializemodel.InitializeModelResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.masterserver.MasterServerSetAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.masterserver.MasterServerSetRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.masterserver.MasterServerSetResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.acknowledged.ReplicationJobActionAcknowledgedAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.acknowledged.ReplicationJobActionAcknowledgedRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.acknowledged.ReplicationJobActionAcknowledgedResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.forcedstart.ReplicationJobForcedStartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.forcedstart.ReplicationJobForcedStartRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.forcedstart.ReplicationJobForcedStartResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.restart.ReplicationJobRestartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.restart.ReplicationJobRestartRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.restart.ReplicationJobRestartResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.start.ReplicationJobStartActionsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.start.ReplicationJobStartActionsRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.start.ReplicationJobStartActionsResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.stop.ReplicationJobStopActionsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.stop.ReplicationJobStopActionsRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.stop.ReplicationJobStopActionsResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.tailsyncstart.TailsyncManualStartAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.tailsyncstart.TailsyncManualStartRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.job.tailsyncstart.TailsyncManualStartResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.set.ReplicationJobsSetAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.set.ReplicationJobsSetRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.set.ReplicationJobsSetResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.setmodel.ReplicationJobsSetModelAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.setmodel.ReplicationJobsSetModelRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.jobs.setmodel.ReplicationJobsSetModelResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.clearcaches.ReplicationJobsClearLookupJoinCachesAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.clearcaches.ReplicationJobsClearLookupJoinCachesRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.clearcaches.ReplicationJobsClearLookupJoinCachesResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refresh.ReplicationJobRefreshLookupJoinsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refresh.ReplicationJobRefreshLookupJoinsRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refresh.ReplicationJobRefreshLookupJoinsResponse;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refreshalll.ReplicationJobsRefreshAllLookupJoinsAction;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refreshalll.ReplicationJobsRefreshAllLookupJoinsRequest;
import de.solnotor.bpc.opensearch.plugin.transport.action.replication.lookupjoins.refreshalll.ReplicationJobsRefreshAllLookupJoinsResponse;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;
import de.solnotor.bpc.opensearch.plugin.utils.SetUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobDeleteWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobInfosResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobScheduleWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BackupJobStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllExceptSenderWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToAllWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.BroadcastToWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ClearLookupJoinCachesOfReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexCreatedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexDeletedWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.IndexOperationWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.PlainTextWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.RefreshLookupJoinsOfReplicationJobWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobForcedStartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobRestartWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStartActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsRequestWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStatsResponseWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopAcknowledgementWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ReplicationJobStopActionWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerLoadedModulesWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.ServerStateInfoWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.SetAsMasterServerWebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.message.TailsyncManualStartWebsocketMessage;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.websocket.DeploymentException;

import org.apache.logging.log4j.Logger;
import org.glassfish.tyrus.server.Server;
import org.opensearch.OpenSearchException;
import org.opensearch.action.get.GetResponse;
import org.opensearch.client.Client;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.lifecycle.AbstractLifecycleComponent;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentHelper;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.core.action.ActionListener;
import org.opensearch.core.common.bytes.BytesReference;
import org.opensearch.index.engine.Engine;

/**
 * State is shared between websocket handlers, the cluster observer, transport-action callbacks and
 * the checker thread. Only master-server changes and the election checks run under
 * MASTER_SERVER_LOCK. The two request registries rely on their own concurrent maps.
 */
public class Manager extends AbstractLifecycleComponent {

    private static final Logger LOG = Loggers.getLogger(Manager.class, "os-bpc-plugin");

    /**
     * Seconds the executor waits after doStart before the first checker run. This gives the
     * cluster observer and the first websocket sessions time to come up before any orchestration.
     */
    public static final int REPLICATION_JOBS_ORCHESTRATION_CHECKER_INITIAL_DELAY_IN_SECONDS = 10;

    /**
     * Used with scheduleWithFixedDelay, so this is the pause between the end of one run and the
     * start of the next, not a fixed rate. A run that takes 3 seconds is followed by the next
     * about 4 seconds after that run began.
     */
    public static final int REPLICATION_JOBS_ORCHESTRATION_CHECKER_RUNS_EVERY_SECONDS = 1;

    /**
     * Quiet period after the last connection change before jobs are redistributed. Each further
     * change restarts the wait. With an update at t and a check at t+14.2 s, the "Gets done in"
     * log prints (15000 - 14200) / 1000 = 0 seconds because of integer division, and the next run
     * a second later redistributes.
     */
    public static final int PROCESS_UPDATED_CONNECTIONS_DELAY_IN_SECONDS = 15;

    /**
     * Failure text given to the listener when a backup job schedule or delete is requested while
     * getMasterServerUUID returns null. No transport action is sent in that case.
     */
    public static final String NO_MASTER_SERVER_SET_MESSAGE = "No BPC master server is set.";


    /**
     * Used for every broadcast through client.execute and for the blocking document get in
     * getPreviousDocumentSourceAsBytes.
     */
    private final Client client;
    /**
     * Read only in getAliasesOfIndex, which takes the aliases from this node's current cluster
     * state.
     */
    private final ClusterService clusterService;
    /**
     * Supplies this node's name for every request and decides whether this node is the cluster
     * master node. Election, model initialization, acknowledgement handling and orchestration
     * depend on that check.
     */
    private final NodesInfo nodesInfo;
    /**
     * Given this manager at construction. It is started in doStart after the websocket server and
     * stopped last in doStop.
     */
    private final ClusterObserver clusterObserver;

    /**
     * Null until initializePluginModel or processMasterServerInfoSetting fills it.
     * processMasterServerInfoSetting also sets it back to null when no master is set. Readers take
     * a local copy, as getMasterServerUUID does, because the reference can be replaced at any
     * time.
     */
    private MasterServerInfo masterServerInfo;
    /**
     * Registry of BPC connections tagged with OpenSearch node names. Local sessions are added here
     * in registerWebSocket, and connections broadcast by any node are merged in through
     * addOrUpdateConnection.
     */
    private BpcConnections connections;
    /**
     * Replaced as a whole by initializePluginModel and changed in place by the add and remove
     * methods. The index hooks read it on each document operation.
     */
    private ChangesFilters changesFilters;
    /**
     * The replication job model. initializePluginModel and setCurrentReplicationJobs replace the
     * reference. Orchestration callbacks and acknowledgements change it in place through
     * Manager.this, so they always act on whichever object is current when the callback runs.
     */
    private ReplicationJobs currentReplicationJobs;
    /**
     * Last-modified timestamp of the job model that was last sent to the other nodes without
     * failures. It starts at 0. A transfer is skipped while it equals the model's current
     * timestamp.
     */
    private long replicationJobsTransferredTimestamp;
    /**
     * Set before a transfer begins. It is cleared on every early return and in both listener
     * branches, so only one transfer to the other nodes is in flight at a time.
     */
    private boolean transferReplicationJobsToOtherNodesRunning;
    /**
     * Created in doStart and shut down in doStop. Its single thread means checker runs never
     * overlap each other.
     */
    private ScheduledExecutorService executorService;
    /**
     * Handle of the periodic checker task, kept so doStop can cancel it with interruption.
     */
    private ScheduledFuture<?> checkerHandle;
    /**
     * connections.getLastUpdated value that the checker last redistributed for. -1 means none. It
     * is reset to -1 when all connections are gone, so the next change is treated as new.
     */
    private long connectionsLastUpdatedProcessedByChecker;
    /**
     * Guard so doTheOrchestration does not start a second orchestration while one is in progress.
     * It is cleared in that method's finally block.
     */
    private boolean replicationJobsOrchestrationRunning;
    /**
     * Latest job model waiting for the next checker run, or null. A newer set overwrites an older
     * one that has not been processed yet, and the checker takes it and sets the field back to
     * null before processing.
     */
    private ReplicationJobs queuedReplicationJobs;
    /**
     * Pending replication job stats queries, keyed by communication id. Used by
     * getReplicationJobStatsFromConnectedServers and the matching answer handler.
     */
    private ReplicationJobStatsRequests replicationJobStatsRequests;
    /**
     * Pending backup job infos queries, keyed by communication id. Answers are routed by
     * processReceivedBackupJobInfosResponseWebsocketMessage.
     */
    private BpcWebsocketRequestsCoordinator<BackupJobInfosDTO> backupJobInfosRequests;

    /**
     * Read once from the os-bpc-plugin.websocket.port setting, falling back to
     * BpcPlugin.DEFAULT_WEBSOCKET_PORT. It is also quoted in the start-failure log.
     */
    private final int websocketServerPort;
    /**
     * Tyrus server created in the constructor and started in doStart. It serves the WebSocket
     * endpoint class under the /ws context path.
     */
    private final org.glassfish.tyrus.server.Server websocketServer;


    /**
     * Builds all state but starts nothing. The websocket server, the cluster observer and the
     * checker only begin in doStart. All models start empty, and both processing markers start at
     * -1 or false.
     */
    public Manager(Client client, ClusterService clusterService, Settings settings) {
        LOG.debug("Manager client=" + client + ", clusterService=" + clusterService + ", settings=" + settings);
        this.client = client;
        this.clusterService = clusterService;
        this.nodesInfo = new NodesInfo(client, clusterService);
        this.clusterObserver = new ClusterObserver(clusterService, this);
        this.masterServerInfo = null;
        this.connections = new BpcConnections();
        this.changesFilters = new ChangesFilters();
        this.currentReplicationJobs = new ReplicationJobs();
        this.replicationJobsTransferredTimestamp = 0;
        this.transferReplicationJobsToOtherNodesRunning = false;
        this.replicationJobStatsRequests = new ReplicationJobStatsRequests();
        this.backupJobInfosRequests = new BpcWebsocketRequestsCoordinator<>();
        // -1 cannot equal a real last-updated time, so the first initialized connection state is
        // never mistaken for one already handled.
        this.connectionsLastUpdatedProcessedByChecker = -1;
        this.replicationJobsOrchestrationRunning = false;
        this.queuedReplicationJobs = null;

        this.websocketServerPort = BpcPlugin.getSettingsValueAsInt(settings, "os-bpc-plugin.websocket.port", BpcPlugin.DEFAULT_WEBSOCKET_PORT);
        // Binding to "localhost" means only clients on this machine can reach the port. This
        // manager is passed in the server properties under the key "manager", next to the
        // WebSocket endpoint class.
        this.websocketServer = new Server("localhost",
                this.websocketServerPort,
                "/ws",
                MapUtil.mapOf("manager", this),
                WebSocket.class
        );
    }

    /**
     * Starts the parts in a fixed order: websocket server, then cluster observer, then the
     * checker. A failure in either of the first two is rethrown as a RuntimeException, so startup
     * stops there. A failure to schedule the checker is only logged.
     */
    @Override
    protected void doStart() {
        try {
            LOG.info("Starting WebSocket server");
            // The start runs inside doPrivileged so it uses the plugin's own permissions. The
            // thread context class loader is set to the plugin's loader first, so class lookups
            // made through the context loader during start resolve against the plugin's classes.
            AccessController.doPrivileged((PrivilegedAction) () -> {
                try {
                    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                    this.websocketServer.start();
                    return null;
                } catch (DeploymentException e) {
                    // PrivilegedAction.run cannot throw checked exceptions, so DeploymentException
                    // is wrapped. The outer catch then logs it together with the port.
                    throw new RuntimeException("Failed to start server", e);
                }
            });
            LOG.info("WebSocket server started");
        } catch (Exception e) {
            LOG.error("Failed to start WebSocket server." +
                    " Please restart OpenSearch to try it again or check why it is not possible" +
                    " to start a websocket server on port '" + this.websocketServerPort + "'.", e);
            throw new RuntimeException(e);
        }

        try {
            clusterObserver.doStart();
        } catch (Exception ex) {
            LOG.error("Failed to start the cluster observer.", ex);
            throw new RuntimeException(ex);
        }

        try {
            // A new single-thread executor is made on each start and is dropped again in doStop.
            executorService = Executors.newSingleThreadScheduledExecutor();
            // Fixed-delay scheduling: first run after 10 seconds, then 1 second after each run
            // ends.
            checkerHandle = executorService.scheduleWithFixedDelay(
                    new ReplicationJobsOrchestrationCheckerRunnable(),
                    REPLICATION_JOBS_ORCHESTRATION_CHECKER_INITIAL_DELAY_IN_SECONDS,
                    REPLICATION_JOBS_ORCHESTRATION_CHECKER_RUNS_EVERY_SECONDS,
                    TimeUnit.SECONDS);
        } catch (Exception ex) {
            LOG.error("Failed to start the replication jobs orchestration checker.", ex);
        }
    }

    /**
     * Stops the websocket server first so no new messages arrive, then cancels the checker with
     * interruption and shuts the executor down, and stops the cluster observer last. Both checker
     * references are set back to null so a later doStart can create fresh ones.
     */
    @Override
    protected void doStop() {
        this.websocketServer.stop();

        if (checkerHandle != null) {
            // cancel returns false when the task had already been cancelled or had completed, and
            // only a warning is logged then.
            if (checkerHandle.cancel(true)) {
                LOG.debug("Running replications jobs orchestration checker cancelled.");
            } else {
                LOG.warn("Failed to cancel the running replication jobs orchestration checker.");
            }
            checkerHandle = null;
        }
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }

        clusterObserver.doStop();
    }

    @Override
    protected void doClose() throws IOException {

    }

    /**
     * Applies the model the master node sent when this node joined. Connections are merged through
     * processBpcConnectionsSetting, while the master info, filters and jobs replace the current
     * ones. The master info is assigned directly, so unlike processMasterServerInfoSetting no
     * set-as-master message goes to connected servers.
     */
    public void initializePluginModel(String sendFromOpenSearchNode, BpcPluginModelInitDTO initPluginModelDTO) {
        LOG.info("initializePluginModel sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", initPluginModelDTO=" + initPluginModelDTO);
        this.masterServerInfo = initPluginModelDTO.getMasterServerInfo();
        this.connections.processBpcConnectionsSetting(initPluginModelDTO.getConnections().getAll());
        this.changesFilters = initPluginModelDTO.getChangesFilters();
        this.currentReplicationJobs = initPluginModelDTO.getReplicationJobs();
    }

    public NodesInfo getNodesInfo() {
        return nodesInfo;
    }

    public MasterServerInfo getMasterServerInfo() {
        return masterServerInfo;
    }

    /**
     * The UUID of the BPC master server, or null when none is set.
     */
    public String getMasterServerUUID() {
        // The field is copied once so the null check, isMasterServerSet and getServerUUID all read
        // the same object even if another thread replaces the field in between.
        final MasterServerInfo masterServerInfo = this.masterServerInfo;
        return masterServerInfo != null && masterServerInfo.isMasterServerSet() ? masterServerInfo.getServerUUID() : null;
    }

    public BpcConnections getConnections() {
        return connections;
    }

    public ChangesFilters getChangesFilters() {
        return changesFilters;
    }

    public ReplicationJobs getCurrentReplicationJobs() {
        return currentReplicationJobs;
    }

    /**
     * Replaces the whole job model with the one a node sent. Later in-place updates and checker
     * runs then work on this new object.
     */
    public void setCurrentReplicationJobs(String sendFromOpenSearchNode, ReplicationJobs currentReplicationJobs) {
        LOG.debug("setCurrentReplicationJobs sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", currentReplicationJobs=" + currentReplicationJobs);
        this.currentReplicationJobs = currentReplicationJobs;
    }

    /**
     * Registers the WebSocket on this node and broadcasts the added connection to all nodes.
     */
    public void registerWebSocket(WebSocket webSocket) {
        LOG.debug("registerWebSocket webSocket=" + webSocket);
        final String thisNodeName = nodesInfo.getLocalNodeName();
        // The session is added locally under this node's name before the broadcast. The new
        // connection has no server state info yet, so receivers running
        // processAddedOrUpdatedConnection do not start a master election until the later server
        // state message updates it.
        final BpcConnection connection = this.connections.addConnection(thisNodeName, webSocket);
        client.execute(
                BpcConnectionAddedOrUpdatedAction.INSTANCE,
                new BpcConnectionAddedOrUpdatedRequest(thisNodeName, connection),
                new ActionListener<BpcConnectionAddedOrUpdatedResponse>() {
                    @Override
                    public void onResponse(BpcConnectionAddedOrUpdatedResponse bpcConnectionAddedOrUpdatedResponse) {
                        // hasFailures covers per-node failures inside a response that otherwise
                        // arrived; they are logged as one aggregated exception. The broadcast is
                        // not retried.
                        if (bpcConnectionAddedOrUpdatedResponse.hasFailures()) {
                            LOG.error("Failed to broadcast a BPC connection added message to all nodes.", bpcConnectionAddedOrUpdatedResponse.createAggregatedException());
                        } else {
                            LOG.debug("Done broadcasting a BPC connection added message to all nodes. Response: " + bpcConnectionAddedOrUpdatedResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast a BPC connection added message to all nodes.", ex);
                    }
                }
        );
    }

    /**
     * An unknown websocket id returns null here, and _unregisterConnection then does nothing. The
     * connection is not removed locally at this point; removal happens in processRemovedConnection
     * when the broadcast arrives.
     */
    public void unregisterWebSocket(String webSocketId) {
        LOG.debug("unregisterWebSocket webSocketId=" + webSocketId);
        BpcConnection existingConnection = this.connections.getConnectionByWebsocketId(webSocketId);
        _unregisterConnection(existingConnection);
    }

    /**
     * Broadcasts the removal with this node as sender, even when the connection belonged to
     * another node that has left. A null connection sends nothing.
     */
    private void _unregisterConnection(BpcConnection existingConnection) {
        LOG.info("_unregisterConnection existingConnection=" + existingConnection);
        if (existingConnection != null) {
            client.execute(
                    BpcConnectionRemovedAction.INSTANCE,
                    new BpcConnectionRemovedRequest(nodesInfo.getLocalNodeName(), existingConnection),
                    new ActionListener<BpcConnectionRemovedResponse>() {
                        @Override
                        public void onResponse(BpcConnectionRemovedResponse bpcConnectionRemovedResponse) {
                            if (bpcConnectionRemovedResponse.hasFailures()) {
                                LOG.error("Failed to broadcast a BPC connection removed message to all nodes.", bpcConnectionRemovedResponse.createAggregatedException());
                            } else {
                                LOG.debug("Done broadcasting a BPC connection removed message to all nodes. Response: " + bpcConnectionRemovedResponse);
                            }
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            LOG.error("Failed to broadcast a BPC connection removed message to all nodes.", ex);
                        }
                    }
            );
        }
    }

    /**
     * Finds the connections tagged with the names of nodes that left the cluster and broadcasts a
     * removal for each, so the BPC servers that were connected through those nodes also drop out
     * of elections and job orchestration.
     */
    public void unregisterRemovedOpenSearchNodes(Set<String> namesOfRemovedNodes) {
        LOG.debug("unregisterRemovedOpenSearchNodes namesOfRemovedNodes=" + namesOfRemovedNodes);
        List<BpcConnection> connectionsToUnregister = this.connections.getConnectionsByOpenSearchNodeNames(namesOfRemovedNodes);
        for (BpcConnection connectionToUnregister : connectionsToUnregister) {
            _unregisterConnection(connectionToUnregister);
        }
    }

    /**
     * Only the cluster master node sends its model to joining nodes, so each new node gets one
     * initialization message and not one from every existing node.
     */
    public void handleJustAddedOpenSearchNodes(final List<DiscoveryNode> addedNodes) {
        LOG.debug("handleJustAddedOpenSearchNodes addedNodes=" + addedNodes);
        nodesInfo.ifThisNodeIsTheMasterNodeOrElse(
                () -> _handleJustAddedOpenSearchNodes(addedNodes),
                () -> {
                    // Things must be handled by the master node, so let's do here nothing
                    LOG.debug("Skipping, the plugin model initialization must be processed on the master node only.");
                }
        );
    }

    /**
     * Sends a snapshot of the master node's current master info, connections, filters and jobs,
     * targeted at the added nodes only. Those nodes apply it through initializePluginModel.
     */
    public void _handleJustAddedOpenSearchNodes(List<DiscoveryNode> addedNodes) {
        LOG.debug("_handleJustAddedOpenSearchNodes addedNodes=" + addedNodes);
        final BpcPluginModelInitDTO initPluginModelDTO = new BpcPluginModelInitDTO(masterServerInfo, connections, changesFilters, currentReplicationJobs);
        client.execute(
                InitializeModelAction.INSTANCE,
                new InitializeModelRequest(nodesInfo.getLocalNodeName(), addedNodes, initPluginModelDTO),
                new ActionListener<InitializeModelResponse>() {
                    @Override
                    public void onResponse(InitializeModelResponse initializeModelResponse) {
                        if (initializeModelResponse.hasFailures()) {
                            LOG.error("Failed to broadcast the initialize model message to the just added nodes.", initializeModelResponse.createAggregatedException());
                        } else {
                            LOG.debug("Done broadcasting the initialize model message to the just added nodes. Response: " + initializeModelResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast the init plugin model message to the just added nodes.", ex);
                    }
                }
        );
    }

    /**
     * Stores the server state on the locally held connection and rebroadcasts the whole
     * connection. Since that connection now has server state info, processAddedOrUpdatedConnection
     * on the master node can start an election if no usable master is set. An unknown websocket id
     * is only logged.
     */
    public void processReceivedServerStateInfoWebsocketMessage(String websocketId, ServerStateInfoWebsocketMessage serverStateInfoWebsocketMessage) {
        LOG.debug("processReceivedServerStateInfoWebsocketMessage websocketId=" + websocketId + ", serverStateInfoWebsocketMessage=" + serverStateInfoWebsocketMessage);
        BpcConnection connection = this.connections.getConnectionByWebsocketId(websocketId);
        if (connection != null) {
            ServerStateInfoDTO serverStateInfo = serverStateInfoWebsocketMessage.getServerStateInfo();
            connection.setServerStateInfo(serverStateInfo);
            client.execute(
                    BpcConnectionAddedOrUpdatedAction.INSTANCE,
                    new BpcConnectionAddedOrUpdatedRequest(nodesInfo.getLocalNodeName(), connection),
                    new ActionListener<BpcConnectionAddedOrUpdatedResponse>() {
                        @Override
                        public void onResponse(BpcConnectionAddedOrUpdatedResponse bpcConnectionAddedOrUpdatedResponse) {
                            if (bpcConnectionAddedOrUpdatedResponse.hasFailures()) {
                                LOG.error("Failed to broadcast a BPC connection updated message to all nodes.", bpcConnectionAddedOrUpdatedResponse.createAggregatedException());
                            } else {
                                LOG.debug("Done broadcasting a BPC connection updated message to all nodes. Response: " + bpcConnectionAddedOrUpdatedResponse);
                            }
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            LOG.error("Failed to broadcast a BPC connection updated message to all nodes.", ex);
                        }
                    }
            );
        } else {
            LOG.warn("There must be something wrong. Received a server state info websocket message, but there is no websocket session registered on this node.");
        }
    }

    /**
     * Same flow as the server state message, but it carries the loaded modules. Because it goes
     * through the same added-or-updated broadcast, it can also start an election once the
     * connection already has server state info.
     */
    public void processReceivedServerLoadedModulesWebsocketMessage(String websocketId, ServerLoadedModulesWebsocketMessage serverLoadedModulesWebsocketMessage) {
        LOG.debug("processReceivedServerLoadedModulesWebsocketMessage websocketId=" + websocketId + ", serverLoadedModulesWebsocketMessage=" + serverLoadedModulesWebsocketMessage);
        BpcConnection connection = this.connections.getConnectionByWebsocketId(websocketId);
        if (connection != null) {
            LoadedModulesDTO serverLoadedModules = serverLoadedModulesWebsocketMessage.getServerLoadedModules();
            connection.setServerLoadedModules(serverLoadedModules);
            client.execute(
                    BpcConnectionAddedOrUpdatedAction.INSTANCE,
                    new BpcConnectionAddedOrUpdatedRequest(nodesInfo.getLocalNodeName(), connection),
                    new ActionListener<BpcConnectionAddedOrUpdatedResponse>() {
                        @Override
                        public void onResponse(BpcConnectionAddedOrUpdatedResponse bpcConnectionAddedOrUpdatedResponse) {
                            if (bpcConnectionAddedOrUpdatedResponse.hasFailures()) {
                                LOG.error("Failed to broadcast a BPC connection updated message to all nodes.", bpcConnectionAddedOrUpdatedResponse.createAggregatedException());
                            } else {
                                LOG.debug("Done broadcasting a BPC connection updated message to all nodes. Response: " + bpcConnectionAddedOrUpdatedResponse);
                            }
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            LOG.error("Failed to broadcast a BPC connection updated message to all nodes.", ex);
                        }
                    }
            );
        } else {
            LOG.warn("There must be something wrong. Received a server loaded modules websocket message, but there is no websocket session registered on this node.");
        }
    }

    /**
     * If no BPC server qualifies, the fixed UUID {@link MasterServerInfo#NONE} is broadcast, so every node still
     * receives a master-server update.
     */
    private void setNextAvailableServerAsMaster(ActionListener<MasterServerInfo> afterExecution) {
        LOG.debug("setNextAvailableServerAsMaster afterExecution=...");
        // The choice itself is made by the connection registry. This method only turns a null
        // result into MasterServerInfo.NONE before broadcasting.
        ServerStateInfoDTO serverStateInfo = connections.evaluateNextAvailableMasterServer();
        String nextServerUUID;
        if (serverStateInfo != null) {
            LOG.debug("setNextAvailableServerAsMaster serverStateInfo=" + serverStateInfo);
            nextServerUUID = serverStateInfo.getServerUUID();
        } else {
            LOG.info("setNextAvailableServerAsMaster: There is no BPC server available");
            nextServerUUID = MasterServerInfo.NONE;
        }
        setAsMasterServer(nextServerUUID, afterExecution);
    }

    /**
     * Broadcasts the request to set the given BPC server as master to all nodes.
     */
    public void setAsMasterServer(String masterServerUUID, ActionListener<MasterServerInfo> afterExecution) {
        LOG.debug("setAsMasterServer masterServerUUID=" + masterServerUUID + ", afterExecution=" + afterExecution);
        // The listener is completed with this locally built info, not with anything the nodes send
        // back. With a null listener, failures are only logged. With a listener, aggregated
        // per-node failures are passed to onFailure.
        final MasterServerInfo masterServerInfo = new MasterServerInfo(masterServerUUID);
        client.execute(
                MasterServerSetAction.INSTANCE,
                new MasterServerSetRequest(nodesInfo.getLocalNodeName(), masterServerInfo),
                new ActionListener<MasterServerSetResponse>() {
                    @Override
                    public void onResponse(MasterServerSetResponse masterServerSetResponse) {
                        if (afterExecution != null) {
                            if (masterServerSetResponse.hasFailures()) {
                                OpenSearchException aggregatedException = masterServerSetResponse.createAggregatedException();
                                LOG.error("Failed to set master server on all nodes.", aggregatedException);
                                afterExecution.onFailure(aggregatedException);
                            } else {
                                afterExecution.onResponse(masterServerInfo);
                            }
                        } else {
                            if (masterServerSetResponse.hasFailures()) {
                                LOG.error("Failed to set master server on all nodes.", masterServerSetResponse.createAggregatedException());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        if (afterExecution != null) {
                            afterExecution.onFailure(ex);
                        } else {
                            LOG.error("Failed to broadcast the master server info message to all nodes.", ex);
                        }
                    }
                }
        );
    }

    /**
     * It is possible, that this method will be called by any server node.
     */
    public void processMasterServerInfoSetting(String sendFromOpenSearchNode, MasterServerInfo masterServerInfo) {
        LOG.debug("processMasterServerInfoSetting sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", masterServerInfo=" + masterServerInfo);
        synchronized (MASTER_SERVER_LOCK) {
            if (masterServerInfo != null && masterServerInfo.isMasterServerSet()) {
                if (this.masterServerInfo != null && this.masterServerInfo.getServerUUID().equals(masterServerInfo.getServerUUID())) {
                    LOG.info("The BPC server with the following UUID is already set as master: " + masterServerInfo.getServerUUID());
                } else {
                    LOG.info("Setting the BPC server with the following UUID as master: " + masterServerInfo.getServerUUID());
                    this.masterServerInfo = masterServerInfo;
                    SetAsMasterServerWebsocketMessage setAsMasterServerWebsocketMessage = new SetAsMasterServerWebsocketMessage(masterServerInfo.getServerUUID());
                    // The set-as-master message goes out while the lock is held, so a concurrent
                    // election check in processAddedOrUpdatedConnection or
                    // processRemovedConnection sees either the old master or the new one, never a
                    // half-applied change.
                    connections.sendWebsocketMessage(setAsMasterServerWebsocketMessage, null);
                }
            } else {
                LOG.info("No more BPC master server");
                this.masterServerInfo = null;
            }
        }
    }

    /**
     * Static, so it is shared by every Manager in the JVM. It orders master-info writes against
     * the election checks that read masterServerInfo.
     */
    private static final Object MASTER_SERVER_LOCK = new Object();

    /**
     * It is possible, that this method will be called by any server node.
     */
    public void processAddedOrUpdatedConnection(String sendFromOpenSearchNode, BpcConnection connection) {
        LOG.debug("processAddedOrUpdatedConnection sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", connection=" + connection);
        if (connection != null) {
            this.connections.addOrUpdateConnection(connection);
            synchronized (MASTER_SERVER_LOCK) {
                // A fresh connection without server state info does not trigger an election. The
                // later state update for that connection does. A master whose connection is gone
                // (elected while it was being removed) is replaced too.
                if ((masterServerInfo == null || connections.getConnectionByServerUUID(masterServerInfo.getServerUUID()) == null) && connection.hasServerStateInfo()) {
                    nodesInfo.ifThisNodeIsTheMasterNode(() -> setNextAvailableServerAsMaster(
                            new ActionListener<>() {
                                @Override
                                public void onResponse(MasterServerInfo masterServerInfo) {
                                    LOG.info("'" + masterServerInfo.getServerUUID() + "' has been set as the new master server (processAddedOrUpdatedConnection).");
                                }

                                @Override
                                public void onFailure(Exception ex) {
                                    LOG.error("Failed to set next available server as the new master server (processAddedOrUpdatedConnection).", ex);
                                }
                            }
                    ));
                }
            }
        }
    }

    /**
     * It is possible, that this method will be called by any server node.
     */
    public void processRemovedConnection(String sendFromOpenSearchNode, BpcConnection connection) {
        LOG.info("processRemovedConnection sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", connection=" + connection);
        if (connection != null) {
            ServerStateInfoDTO serverStateInfo = connection.getServerStateInfo();
            String unregisteredServerUUID = serverStateInfo != null ? serverStateInfo.getServerUUID() : null;

            if (unregisteredServerUUID != null) {
                ChangesFilterRemoveAllActionDTO removeAllFiltersAction = new ChangesFilterRemoveAllActionDTO(unregisteredServerUUID);
                // Passing true also sends the filter removal to every other node, beyond applying
                // it locally.
                removeAllChangesFilters(removeAllFiltersAction, true);
            }

            // removeConnection returning false, for example for a removal that already arrived
            // from another node, skips marking the jobs stopped a second time.
            if (this.connections.removeConnection(connection)) {
                if (serverStateInfo != null) { // set the replication jobs of the removed server as stopped
                    currentReplicationJobs.setThoseAsStoppedUsingServerUUIDs(SetUtil.setOf(serverStateInfo.getServerUUID()));
                }
            }

            synchronized (MASTER_SERVER_LOCK) {
                // A removed connection without server state info has a null UUID, which never
                // equals the master's UUID. In that case an election only happens when no master
                // is set, or when the master's connection is gone (elected while it was being
                // removed).
                if (masterServerInfo == null || masterServerInfo.getServerUUID().equals(unregisteredServerUUID)
                        || connections.getConnectionByServerUUID(masterServerInfo.getServerUUID()) == null) {
                    nodesInfo.ifThisNodeIsTheMasterNode(() -> setNextAvailableServerAsMaster(
                            new ActionListener<>() {
                                @Override
                                public void onResponse(MasterServerInfo masterServerInfo) {
                                    LOG.info("'" + masterServerInfo.getServerUUID() + "' has been set as the new master server (processRemovedConnection).");
                                }

                                @Override
                                public void onFailure(Exception ex) {
                                    LOG.error("Failed to set next available server as the new master server (processRemovedConnection).", ex);
                                }
                            }
                    ));
                }
            }
        }
    }


    /**
     * The filter is applied locally first, and a false result stops the method before any
     * broadcast. Receivers call this with informOtherNodes false, so a broadcast filter is not
     * sent on again and cannot echo back and forth between nodes.
     */
    public void addChangesFilter(ChangesFilterAddActionDTO addFilterAction, boolean informOtherNodes) {
        LOG.debug("addChangesFilter addFilterAction=" + addFilterAction + ", informOtherNodes=" + informOtherNodes);
        boolean added = this.changesFilters.add(addFilterAction.getServerUUID(), addFilterAction.getIndex(), addFilterAction.isSendIndexEventsOnlyForModifiedSources());
        if (!added) {
            LOG.info("Adding the following changes filter failed somehow: " + addFilterAction);
            return;
        }

        if (!informOtherNodes) {
            LOG.debug("Nothing to do ... the other nodes must not be informed.");
            return;
        }

        // Only the other nodes are targeted, because this node already applied the filter above. A
        // single-node cluster ends here without a transport call.
        List<DiscoveryNode> allOtherNodes = nodesInfo.getAllOtherNodes();
        if (allOtherNodes == null || allOtherNodes.isEmpty()) {
            LOG.debug("Nothing to do ... there are no other nodes beside the master node to send the replication jobs to");
            return;
        }

        client.execute(
                ChangesFilterAddAction.INSTANCE,
                new ChangesFilterAddRequest(nodesInfo.getLocalNodeName(), allOtherNodes, addFilterAction),
                new ActionListener<ChangesFilterAddResponse>() {
                    @Override
                    public void onResponse(ChangesFilterAddResponse changesFilterAddResponse) {
                        if (changesFilterAddResponse.hasFailures()) {
                            LOG.error("Failed to broadcast a add changes filter message to all other nodes.", changesFilterAddResponse.createAggregatedException());
                        } else {
                            LOG.debug("Done broadcasting a add changes filter message to all other nodes. Response: " + changesFilterAddResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast a add changes filter message to all other nodes.", ex);
                    }
                }
        );
    }

    /**
     * Removes every filter of the given server UUID with the same local-first, optional-broadcast
     * pattern as addChangesFilter. processRemovedConnection calls it with true for a server whose
     * connection is gone.
     */
    public void removeAllChangesFilters(ChangesFilterRemoveAllActionDTO removeAllFilterAction, boolean informOtherNodes) {
        LOG.debug("removeAllChangesFilters removeAllFilterAction=" + removeAllFilterAction + ", informOtherNodes=" + informOtherNodes);
        boolean removedAll = this.changesFilters.removeAll(removeAllFilterAction.getServerUUID());
        if (!removedAll) {
            LOG.info("Removing all changes filters failed somehow.");
            return;
        }

        if (!informOtherNodes) {
            LOG.debug("Nothing to do ... the other nodes must not be informed.");
            return;
        }

        List<DiscoveryNode> allOtherNodes = nodesInfo.getAllOtherNodes();
        if (allOtherNodes == null || allOtherNodes.isEmpty()) {
            LOG.debug("Nothing to do ... there are no other nodes beside the master node to send the replication jobs to");
            return;
        }

        client.execute(
                ChangesFilterRemoveAllAction.INSTANCE,
                new ChangesFilterRemoveAllRequest(nodesInfo.getLocalNodeName(), allOtherNodes, removeAllFilterAction),
                new ActionListener<ChangesFilterRemoveAllResponse>() {
                    @Override
                    public void onResponse(ChangesFilterRemoveAllResponse changesFilterRemoveAllResponse) {
                        if (changesFilterRemoveAllResponse.hasFailures()) {
                            LOG.error("Failed to broadcast a remove all changes filters message to all other nodes.", changesFilterRemoveAllResponse.createAggregatedException());
                        } else {
                            LOG.debug("Done broadcasting a remove all changes filters message to all other nodes. Response: " + changesFilterRemoveAllResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast a remove all changes filters message to all other nodes.", ex);
                    }
                }
        );
    }

    /**
     * Returns true as soon as the local removal succeeded, before the broadcast finishes. The
     * broadcast result is only logged. False means nothing was removed here and nothing was sent.
     */
    public boolean removeChangesFilter(ChangesFilterRemoveActionDTO removeFilterAction, boolean informOtherNodes) {
        LOG.debug("removeChangesFilter removeFilterAction=" + removeFilterAction + ", informOtherNodes=" + informOtherNodes);
        boolean removed = this.changesFilters.remove(removeFilterAction.getServerUUID(), removeFilterAction.getIndex());
        if (!removed) {
            LOG.info("Removing the following changes filter failed somehow: " + removeFilterAction);
            return false;
        }

        if (!informOtherNodes) {
            LOG.debug("Nothing to do ... the other nodes must not be informed.");
            return true;
        }

        List<DiscoveryNode> allOtherNodes = nodesInfo.getAllOtherNodes();
        if (allOtherNodes == null || allOtherNodes.isEmpty()) {
            LOG.debug("Nothing to do ... there are no other nodes beside the master node to send the replication jobs to");
            return true;
        }

        client.execute(
                ChangesFilterRemoveAction.INSTANCE,
                new ChangesFilterRemoveRequest(nodesInfo.getLocalNodeName(), allOtherNodes, removeFilterAction),
                new ActionListener<ChangesFilterRemoveResponse>() {
                    @Override
                    public void onResponse(ChangesFilterRemoveResponse changesFilterRemoveResponse) {
                        if (changesFilterRemoveResponse.hasFailures()) {
                            LOG.error("Failed to broadcast a remove changes filter message to all other nodes.", changesFilterRemoveResponse.createAggregatedException());
                        } else {
                            LOG.debug("Done broadcasting a remove changes filter message to all other nodes. Response: " + changesFilterRemoveResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast a remove changes filter message to all other nodes.", ex);
                    }
                }
        );

        return true;
    }


    /**
     * It is possible, that this method will be called by any server node.
     */
    public void processAddChangesFilterActionDTO(String sendFromOpenSearchNode, ChangesFilterAddActionDTO addFilterActionDTO) {
        LOG.debug("processAddChangesFilterActionDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", addFilterActionDTO=" + addFilterActionDTO);
        // false keeps this node from broadcasting the filter again to other nodes.
        addChangesFilter(addFilterActionDTO, false);
    }

    /**
     * It is possible, that this method will be called by any server node.
     */
    public void processRemoveAllChangesFilterActionDTO(String sendFromOpenSearchNode, ChangesFilterRemoveAllActionDTO removeAllFilterActionDTO) {
        LOG.debug("processRemoveAllChangesFilterActionDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", removeAllFilterActionDTO=" + removeAllFilterActionDTO);
        // false keeps the removal local, so the received broadcast is not sent on again.
        removeAllChangesFilters(removeAllFilterActionDTO, false);
    }

    /**
     * It is possible, that this method will be called by any server node.
     */
    public void processRemoveChangesFilterActionDTO(String sendFromOpenSearchNode, ChangesFilterRemoveActionDTO removeFilterActionDTO) {
        LOG.debug("processRemoveChangesFilterActionDTO sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", removeFilterActionDTO=" + removeFilterActionDTO);
        // The boolean result is dropped here. The sending node already reported its own outcome.
        removeChangesFilter(removeFilterActionDTO, false);
    }

    private Set<String> getAliasesOfIndex(String indexName) {
        // Reads this node's cluster state metadata for the index and copies the alias keys into a
        // new HashSet, so filter matching can use aliases as well as the index name. The index has
        // to be present in the metadata.
        return new HashSet<>(clusterService.state().metadata().index(indexName).getAliases().keySet());
    }

    /**
     * When the connection registry is empty, no message is built at all.
     */
    public void onIndexDeleted(String indexName) {
        LOG.debug("onIndexDeleted indexName=" + indexName);
        if (this.connections.hasEntries()) {
            IndexDeletedWebsocketMessage indexDeletedWebsocketMessage = new IndexDeletedWebsocketMessage(indexName);
            this.connections.sendWebsocketMessage(indexDeletedWebsocketMessage, null);
        }
    }

    /**
     * Same guard as onIndexDeleted: the created-index message is only sent when the registry has
     * entries.
     */
    public void onIndexCreated(String indexName) {
        LOG.debug("onIndexCreated indexName=" + indexName);
        if (this.connections.hasEntries()) {
            IndexCreatedWebsocketMessage indexCreatedWebsocketMessage = new IndexCreatedWebsocketMessage(indexName);
            this.connections.sendWebsocketMessage(indexCreatedWebsocketMessage, null);
        }
    }

    /**
     * Returns null unless a matching filter asks for events on modified sources only. In that case
     * it fetches the stored document and compares bytes. The tri-state result goes to
     * onPostIndexDocumentOperation: TRUE suppresses the event, FALSE sends it, and null under a
     * modified-only filter also suppresses it.
     */
    public Boolean onPreIndexDocumentOperation(String indexName, Engine.Index index) {
        LOG.debug("onPreIndexDocumentOperation indexName=" + indexName + ", index=...");
        Boolean identicalSources = null;

        if (this.connections.hasEntries()) {
            Set<String> aliasesOfIndex = getAliasesOfIndex(indexName);
            String documentId = index.id();

            // Filter lookup uses both the concrete index name and its aliases, so a filter set on
            // an alias matches writes to the index behind it.
            ChangesFilter filter = this.changesFilters.getFilter(indexName, aliasesOfIndex);
            if (filter != null && filter.isSendIndexEventsOnlyForModifiedSources()) {
                byte[] currentSourceBytes = getCurrentDocumentSourceAsBytes(index);
                byte[] previousSourceBytes = getPreviousDocumentSourceAsBytes(indexName, documentId);
                identicalSources = areDocumentSourcesIdentical(currentSourceBytes, previousSourceBytes);
            }
        }

        return identicalSources;
    }

    private byte[] getCurrentDocumentSourceAsBytes(Engine.Index index) {
        return BytesReference.toBytes(index.source());
    }

    private byte[] getPreviousDocumentSourceAsBytes(String indexName, String documentId) {
        byte[] previousSourceBytes = null;
        try {
            // A blocking get on the indexing thread, made before the write is applied, so it
            // returns the previous source. Any exception is logged and leaves null, which then
            // counts as a missing previous source.
            GetResponse getResponse = client.prepareGet(indexName, documentId).execute().actionGet();
            if (getResponse != null) {
                previousSourceBytes = getResponse.getSourceAsBytes();
            }
        } catch (Exception ex) {
            LOG.error("Could not get the current document.", ex);
        }
        return previousSourceBytes;
    }

    /**
     * Compares raw bytes, so two JSON documents that differ only in key order or whitespace count
     * as different and produce an event. Two nulls count as identical. Exactly one null counts as
     * different, as for a new document whose get found no source.
     */
    private boolean areDocumentSourcesIdentical(byte[] currentSource, byte[] previousSource) {
        if (currentSource == null && previousSource == null) {
            return true;
        }
        if (currentSource != null && previousSource == null) {
            return false;
        }
        if (currentSource == null && previousSource != null) {
            return false;
        }
        return Arrays.equals(currentSource, previousSource);
    }

    /**
     * The filter is looked up again because it may have been added or removed between the pre and
     * post hooks. Example: a modified-only filter with identicalSources FALSE sends an event,
     * while TRUE or null sends none. A filter without that flag always sends.
     */
    public void onPostIndexDocumentOperation(String indexName, Engine.Index index, Boolean identicalSources) {
        LOG.debug("onPostIndexDocumentOperation indexName=" + indexName + ", index=..., identicalSources=" + identicalSources);
        if (this.connections.hasEntries()) {
            Set<String> aliasesOfIndex = getAliasesOfIndex(indexName);

            ChangesFilter filter = this.changesFilters.getFilter(indexName, aliasesOfIndex);
            if (filter != null) {
                boolean sendChangesEvent;
                if (filter.isSendIndexEventsOnlyForModifiedSources()) {
                    if (identicalSources != null) {
                        sendChangesEvent = !identicalSources;
                    } else {
                        sendChangesEvent = false;
                    }
                } else {
                    sendChangesEvent = true;
                }

                if (sendChangesEvent) {
                    final IndexOperationDTO indexOperation = new IndexOperationDTO(
                            indexName, aliasesOfIndex,
                            index.id(),
                            IndexOperationDTO.Operation.INDEX,
                            index.version(),
                            XContentHelper.convertToMap(index.source(), false, XContentType.JSON).v2()
                    );
                    processIndexOperation(indexOperation);
                }
            }
        }
    }

    /**
     * Deletes are sent whenever a filter matches, whatever its modified-only flag, with a null
     * source and the version given by the caller.
     */
    public void onDeleteDocumentOperation(String indexName, String documentId, long documentVersion) {
        LOG.debug("onDeleteDocumentOperation indexName=" + indexName + ", documentId=" + documentId + ", documentVersion=" + documentVersion);
        if (this.connections.hasEntries()) {
            Set<String> aliasesOfIndex = getAliasesOfIndex(indexName);

            ChangesFilter filter = this.changesFilters.getFilter(indexName, aliasesOfIndex);
            if (filter != null) {
                final IndexOperationDTO indexOperation = new IndexOperationDTO(
                        indexName, aliasesOfIndex,
                        documentId,
                        IndexOperationDTO.Operation.DELETE,
                        documentVersion,
                        null
                );
                processIndexOperation(indexOperation);
            }
        }
    }

    /**
     * The event is handed to the IndexOperation transport action rather than written to websocket
     * sessions directly. It reaches servers through sendIndexOperationToConnectedServers on the
     * receiving nodes. Failures are logged and not retried.
     */
    private void processIndexOperation(IndexOperationDTO indexOperation) {
        LOG.debug("processIndexOperation indexOperation=" + indexOperation);
        client.execute(
                IndexOperationAction.INSTANCE,
                new IndexOperationRequest(nodesInfo.getLocalNodeName(), indexOperation),
                new ActionListener<IndexOperationResponse>() {
                    @Override
                    public void onResponse(IndexOperationResponse indexOperationResponse) {
                        if (indexOperationResponse.hasFailures()) {
                            LOG.error("Failed to broadcast a index operation message to all nodes.", indexOperationResponse.createAggregatedException());
                        } else {
                            LOG.debug("Done broadcasting a index operation message to all nodes. Response: " + indexOperationResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast an IndexOperation to all nodes.", ex);
                    }
                }
        );
    }

    /**
     * Sends the index operation to all BPC servers connected to this node.
     */
    public void sendIndexOperationToConnectedServers(String sendFromOpenSearchNode, IndexOperationDTO indexOperation) {
        LOG.debug("sendIndexOperationToConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", indexOperation=" + indexOperation);
        IndexOperationWebsocketMessage indexOperationWebsocketMessage = new IndexOperationWebsocketMessage(indexOperation);
        // null as the second argument means no server is excluded, in contrast to the
        // except-sender forward, which passes the sender's UUID there.
        this.connections.sendWebsocketMessage(indexOperationWebsocketMessage, null);
    }

    /**
     * The originating websocket id and server UUID travel with the request so that receiving nodes
     * know who sent the message.
     */
    public void processReceivedBroadcastToAllWebsocketMessage(String websocketId, String serverUUID, BroadcastToAllWebsocketMessage websocketMessage) {
        LOG.debug("processReceivedBroadcastToAllWebsocketMessage websocketId=" + websocketId + ", serverUUID=" + serverUUID + ", websocketMessage=" + websocketMessage);
        client.execute(
                BroadcastReceivedWebsocketMessageToAllAction.INSTANCE,
                new BroadcastReceivedWebsocketMessageToAllRequest(nodesInfo.getLocalNodeName(), websocketId, serverUUID, websocketMessage),
                new ActionListener<BroadcastReceivedWebsocketMessageToAllResponse>() {
                    @Override
                    public void onResponse(BroadcastReceivedWebsocketMessageToAllResponse broadcastReceivedWebsocketMessageToAllResponse) {
                        if (broadcastReceivedWebsocketMessageToAllResponse.hasFailures()) {
                            LOG.error("Failed to broadcast a received websocket message to all nodes.", broadcastReceivedWebsocketMessageToAllResponse.createAggregatedException());
                        } else {
                            LOG.debug("Done broadcasting a received websocket message to all nodes. Response: " + broadcastReceivedWebsocketMessageToAllResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast a received websocket message to all nodes.", ex);
                    }
                }
        );
    }

    public void forwardWebsocketMessageToConnectedServers(String sendFromOpenSearchNode, BroadcastToAllWebsocketMessage broadcastToAllWebsocketMessage) {
        LOG.debug("forwardWebsocketMessageToConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", broadcastToAllWebsocketMessage=" + broadcastToAllWebsocketMessage);
        // Only the message text is passed on, wrapped as plain text, so receivers get the payload
        // without the broadcast envelope.
        PlainTextWebsocketMessage websocketMessageToSend = new PlainTextWebsocketMessage(broadcastToAllWebsocketMessage.getMessage());
        connections.sendWebsocketMessage(websocketMessageToSend, null);
    }

    public void processReceivedBroadcastToAllExceptSenderWebsocketMessage(String websocketId, String serverUUID, BroadcastToAllExceptSenderWebsocketMessage websocketMessage) {
        LOG.debug("processReceivedBroadcastToAllExceptSenderWebsocketMessage websocketId=" + websocketId + ", serverUUID=" + serverUUID + ", websocketMessage=" + websocketMessage);
        client.execute(
                BroadcastReceivedWebsocketMessageToAllExceptSenderAction.INSTANCE,
                new BroadcastReceivedWebsocketMessageToAllExceptSenderRequest(nodesInfo.getLocalNodeName(), websocketId, serverUUID, websocketMessage),
                new ActionListener<BroadcastReceivedWebsocketMessageToAllExceptSenderResponse>() {
                    @Override
                    public void onResponse(BroadcastReceivedWebsocketMessageToAllExceptSenderResponse broadcastReceivedWebsocketMessageToAllExceptSenderResponse) {
                        if (broadcastReceivedWebsocketMessageToAllExceptSenderResponse.hasFailures()) {
                            LOG.error("Failed to broadcast a received websocket message to all nodes.", broadcastReceivedWebsocketMessageToAllExceptSenderResponse.createAggregatedException());
                        } else {
                            LOG.debug("Done broadcasting a received websocket message to all nodes. Response: " + broadcastReceivedWebsocketMessageToAllExceptSenderResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to send a broadcast to all except sender websocket message to all nodes.", ex);
                    }
                }
        );
    }

    public void forwardWebsocketMessageToConnectedServers(String sendFromOpenSearchNode, BroadcastToAllExceptSenderWebsocketMessage websocketMessage, String senderServerUUID) {
        LOG.debug("forwardWebsocketMessageToConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", websocketMessage=" + websocketMessage + ", senderServerUUID=" + senderServerUUID);
        PlainTextWebsocketMessage websocketMessageToSend = new PlainTextWebsocketMessage(websocketMessage.getMessage());
        // The sender's UUID is given as the exclusion list, so the server that broadcast the
        // message does not receive its own copy.
        connections.sendWebsocketMessage(websocketMessageToSend, Collections.singletonList(senderServerUUID));
    }

    public void processReceivedBroadcastToWebsocketMessage(String websocketId, String serverUUID, BroadcastToWebsocketMessage websocketMessage) {
        LOG.debug("processReceivedBroadcastToWebsocketMessage websocketId=" + websocketId + ", serverUUID=" + serverUUID + ", websocketMessage=" + websocketMessage);
        client.execute(
                BroadcastReceivedWebsocketMessageToAction.INSTANCE,
                new BroadcastReceivedWebsocketMessageToRequest(nodesInfo.getLocalNodeName(), websocketId, serverUUID, websocketMessage),
                new ActionListener<BroadcastReceivedWebsocketMessageToResponse>() {
                    @Override
                    public void onResponse(BroadcastReceivedWebsocketMessageToResponse broadcastReceivedWebsocketMessageToResponse) {
                        if (broadcastReceivedWebsocketMessageToResponse.hasFailures()) {
                            LOG.error("Failed to broadcast a received websocket message to all nodes.", broadcastReceivedWebsocketMessageToResponse.createAggregatedException());
                        } else {
                            LOG.debug("Done broadcasting a received websocket message to all nodes. Response: " + broadcastReceivedWebsocketMessageToResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to send a broadcast to websocket message to all nodes.", ex);
                    }
                }
        );
    }

    public void forwardWebsocketMessageToConnectedServers(String sendFromOpenSearchNode, BroadcastToWebsocketMessage websocketMessage) {
        LOG.debug("forwardWebsocketMessageToConnectedServer sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", websocketMessage=" + websocketMessage);
        PlainTextWebsocketMessage websocketMessageToSend = new PlainTextWebsocketMessage(websocketMessage.getMessage());
        // Sends only to the server UUIDs listed as receivers in the message, instead of to every
        // registered session.
        connections.sendWebsocketMessageToServerUUIDs(websocketMessageToSend, websocketMessage.getReceivers());
    }

    /**
     * Stores the jobs for the next checker run instead of orchestrating right away. Only the
     * newest set survives: two sets arriving within one second result in only the second being
     * processed. A null set is ignored so it cannot wipe out a set that is still pending.
     */
    public void queueAsLatestReplicationJobs(String sendFromOpenSearchNode, ReplicationJobs latestJobs) {
        LOG.debug("queueAsLatestReplicationJobs sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", latestJobs=" + latestJobs);
        if (latestJobs != null) {
            queuedReplicationJobs = latestJobs;
        }
    }

    /**
     * Targets the given node list, usually every node except this master node. With a listener,
     * aggregated failures reach onFailure. Without one they are only logged.
     */
    private void sendReplicationJobsToAllOtherNodes(final ReplicationJobs replicationJobs, final List<DiscoveryNode> allOtherNodes, final ActionListener<ReplicationJobsSetModelResponse> afterExecution) {
        LOG.debug("sendReplicationJobsToAllOtherNodes replicationJobs=..., allOtherNodes=..., afterExecution=...");
        client.execute(
                ReplicationJobsSetModelAction.INSTANCE,
                new ReplicationJobsSetModelRequest(nodesInfo.getLocalNodeName(), allOtherNodes, replicationJobs),
                new ActionListener<ReplicationJobsSetModelResponse>() {
                    @Override
                    public void onResponse(ReplicationJobsSetModelResponse replicationJobsSetModelResponse) {
                        if (afterExecution != null) {
                            if (replicationJobsSetModelResponse.hasFailures()) {
                                OpenSearchException aggregatedException = replicationJobsSetModelResponse.createAggregatedException();
                                LOG.error("Failed to broadcast the replication jobs message to all nodes.", aggregatedException);
                                afterExecution.onFailure(aggregatedException);
                            } else {
                                afterExecution.onResponse(replicationJobsSetModelResponse);
                            }
                        } else {
                            if (replicationJobsSetModelResponse.hasFailures()) {
                                LOG.error("Failed to broadcast the replication jobs message to all nodes.", replicationJobsSetModelResponse.createAggregatedException());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        if (afterExecution != null) {
                            afterExecution.onFailure(ex);
                        } else {
                            LOG.error("Failed to broadcast the replication jobs message to all nodes.", ex);
                        }
                    }
                }
        );
    }

    /**
     * Runs on the checker executor thread and reads and writes the outer manager's fields through
     * Manager.this.
     */
    private class ReplicationJobsOrchestrationCheckerRunnable implements Runnable {

        /**
         * Its own logger, which hides the outer LOG inside this class so its entries carry this
         * class's name.
         */
        private final Logger LOG = Loggers.getLogger(ReplicationJobsOrchestrationCheckerRunnable.class, "os-bpc-plugin");


        @Override
        public void run() {
            LOG.debug("Running ...");
            // With no connections left, the job model is cleared and both checker markers are
            // reset. This means a stale queued set is dropped and the next connection change is
            // treated as new. Non-master nodes also take this branch.
            if (!Manager.this.connections.hasEntries()) {
                if (!currentReplicationJobs.isEmpty()) {
                    currentReplicationJobs.clear();
                    Manager.this.connectionsLastUpdatedProcessedByChecker = -1;
                    Manager.this.queuedReplicationJobs = null;
                    LOG.debug("Nothing to do ... there are no BPC connections (cleared the replication jobs)");
                } else {
                    LOG.debug("Nothing to do ... there are no BPC connections");
                }
                return;
            }
            // The orchestration runs before the transfer, so jobs that orchestration moves into
            // STARTING or STOPPING hold back the transfer until they settle in a later run.
            nodesInfo.ifThisNodeIsTheMasterNodeOrElse(
                    () -> {
                        doTheOrchestration(true);
                        transferReplicationJobsToOtherNodes(true);
                    },
                    () -> LOG.debug("Nothing to do ... only the master node runs the replication jobs orchestration")
            );
        }

        /**
         * Sends the job model to the other nodes only when several conditions all hold: this is
         * the master node, no transfer is in flight, other nodes exist, the model changed since
         * the last successful transfer, and no job is still STARTING or STOPPING. Any unmet
         * condition clears the in-flight flag and waits for the next run.
         */
        private void transferReplicationJobsToOtherNodes(boolean thisIsTheMasterNode) {
            LOG.debug("transferReplicationJobsToOtherNodes thisIsTheMasterNode=" + thisIsTheMasterNode);
            if (!thisIsTheMasterNode) {
                LOG.debug("Nothing to do ... only the master node sends the replication jobs to all other nodes");
                return;
            }

            if (Manager.this.transferReplicationJobsToOtherNodesRunning) {
                LOG.debug("Nothing to do ... a replication jobs transfer is already running");
                return;
            } else {
                Manager.this.transferReplicationJobsToOtherNodesRunning = true;
            }

            List<DiscoveryNode> allOtherNodes = Manager.this.nodesInfo.getAllOtherNodes();
            if (allOtherNodes == null || allOtherNodes.isEmpty()) {
                LOG.debug("Nothing to do ... there are no other nodes beside the master node to send the replication jobs to");
                Manager.this.transferReplicationJobsToOtherNodesRunning = false;
                return;
            }

            final long replicationJobsLastModifiedTimestamp = Manager.this.currentReplicationJobs.getLastModifiedTimestamp();
            if (Manager.this.replicationJobsTransferredTimestamp == replicationJobsLastModifiedTimestamp) {
                LOG.debug("Nothing to do ... the replication jobs are not modified");
                Manager.this.transferReplicationJobsToOtherNodesRunning = false;
                return;
            }

            // A model with jobs in a transitional state is held back, so the other nodes only
            // receive a settled job model. The check is repeated every second.
            List<ReplicationJob> replicationJobsWithTemporaryState = Manager.this.currentReplicationJobs.getReplicationJobsByStates(List.of(ReplicationJob.State.STARTING, ReplicationJob.State.STOPPING));
            if (!replicationJobsWithTemporaryState.isEmpty()) {
                LOG.debug("Nothing to do ... there are still some replication jobs with a temporary state like STARTING and STOPPING");
                Manager.this.transferReplicationJobsToOtherNodesRunning = false;
                return;
            }

            Manager.this.sendReplicationJobsToAllOtherNodes(
                    Manager.this.currentReplicationJobs,
                    allOtherNodes,
                    new ActionListener<ReplicationJobsSetModelResponse>() {
                        @Override
                        public void onResponse(ReplicationJobsSetModelResponse replicationJobsSetModelResponse) {
                            if (replicationJobsSetModelResponse.hasFailures()) {
                                LOG.error("Failed to broadcast the replication jobs to all nodes.", replicationJobsSetModelResponse.createAggregatedException());
                            } else {
                                LOG.debug("Done broadcasting the replication jobs to all nodes. Response: " + replicationJobsSetModelResponse);
                                // The timestamp is only recorded after a transfer without
                                // failures, so any failure leads to another full transfer on the
                                // next run.
                                Manager.this.replicationJobsTransferredTimestamp = replicationJobsLastModifiedTimestamp;
                            }
                            Manager.this.transferReplicationJobsToOtherNodesRunning = false;
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            LOG.error("Failed to send the replication jobs to all nodes.", ex);
                            Manager.this.transferReplicationJobsToOtherNodesRunning = false;
                        }
                    }
            );
        }

        /**
         * Queued job sets take priority over connection changes, and each run handles at most one
         * of the two. The flag is cleared in finally when the method returns, while the stop and
         * start broadcasts it began may still be running. Any Throwable is logged, so the periodic
         * task keeps being scheduled.
         */
        private void doTheOrchestration(boolean thisIsTheMasterNode) {
            LOG.debug("doTheOrchestration thisIsTheMasterNode=" + thisIsTheMasterNode);
            if (Manager.this.replicationJobsOrchestrationRunning) {
                LOG.debug("Nothing to do ... an replication jobs orchestration is already running");
                return;
            } else {
                Manager.this.replicationJobsOrchestrationRunning = true;
            }

            try {
                if (Manager.this.queuedReplicationJobs != null) {
                    ReplicationJobs replicationJobsToProcess = Manager.this.queuedReplicationJobs;
                    // The queue is cleared before processing, so a set queued during processing
                    // waits for the next run and is not lost.
                    Manager.this.queuedReplicationJobs = null;
                    processReplicationJobs(replicationJobsToProcess, thisIsTheMasterNode);
                } else {
                    final long connectionsLastUpdated = Manager.this.connections.getLastUpdated();
                    // The connection list has never been updated, so there is nothing to
                    // redistribute yet.
                    if (connectionsLastUpdated == BpcConnections.LAST_UPDATED_NOT_INITIALIZED) {
                        LOG.debug("Nothing to do ... the BPC connections are not initialized yet");
                    } else if (connectionsLastUpdated == Manager.this.connectionsLastUpdatedProcessedByChecker) {
                        LOG.debug("Nothing to do ... the BPC connections are already processed");
                    } else {
                        // Example: with the last update at t0 and a check at t0+16000 ms, 16000 is
                        // at least 15000, so jobs are redistributed and t0 is marked processed.
                        // Later runs skip until getLastUpdated changes.
                        final long millisecondsPassedSinceLastConnectionUpdate = System.currentTimeMillis() - connectionsLastUpdated;
                        if (millisecondsPassedSinceLastConnectionUpdate >= (PROCESS_UPDATED_CONNECTIONS_DELAY_IN_SECONDS * 1000)) {
                            redistributeReplicationJobsOnChangedConnections(thisIsTheMasterNode);
                            Manager.this.connectionsLastUpdatedProcessedByChecker = connectionsLastUpdated;
                        } else {
                            LOG.debug("Nothing to do ... it is too early to run an replication jobs orchestration. Gets done in " + (((PROCESS_UPDATED_CONNECTIONS_DELAY_IN_SECONDS * 1000) - millisecondsPassedSinceLastConnectionUpdate) / 1000) + " seconds.");
                        }
                    }
                }
            } catch (Throwable t) {
                LOG.error("Failed to perform the replication jobs orchestration check.", t);
            } finally {
                Manager.this.replicationJobsOrchestrationRunning = false;
            }
        }

        /**
         * First marks the jobs of servers that are no longer connected, then returns if the jobs
         * are already spread evenly over the usable servers. Otherwise it broadcasts stop actions.
         * Only after that response are the stops applied to the model and the start actions
         * computed and broadcast. A failed stop broadcast ends the chain, so no starts are sent.
         */
        private void redistributeReplicationJobsOnChangedConnections(boolean thisIsTheMasterNode) {
            LOG.debug("redistributeReplicationJobsOnChangedConnections thisIsTheMasterNode=" + thisIsTheMasterNode);
            if (!thisIsTheMasterNode) {
                return;
            }

            // All connected servers are used for the disconnected-server update, and only the
            // servers fit for replication are used for the distribution.
            Set<String> connectedServers = Manager.this.connections.getUUIDsOfServers();
            Set<String> serversThatCanBeUsed = Manager.this.connections.getUUIDsOfServersThatCanBeUsedForReplication();

            ReplicationJobsOrchestrator orchestrator = new ReplicationJobsOrchestrator(Manager.this.currentReplicationJobs);
            orchestrator.updateStateOfReplicationJobsOfNoLongerConnectedServers(connectedServers);

            if (orchestrator.areJobsEquallyDistributed(serversThatCanBeUsed)) {
                LOG.debug("Nothing to do ... the replication jobs are already equally distributed.");
                return;
            }

            LOG.info(orchestrator.getTransactionId() + ": Orchestrator starts to redistribute replication jobs due to changed connections.");
            final ReplicationJobStopActions stopActions = orchestrator.getReplicationJobStopActions(serversThatCanBeUsed);
            Manager.this.client.execute(
                    ReplicationJobStopActionsAction.INSTANCE,
                    new ReplicationJobStopActionsRequest(nodesInfo.getLocalNodeName(), stopActions),
                    new ActionListener<ReplicationJobStopActionsResponse>() {
                        @Override
                        public void onResponse(ReplicationJobStopActionsResponse replicationJobStopActionsResponse) {
                            if (replicationJobStopActionsResponse.hasFailures()) {
                                LOG.error("Failed to broadcast the replication job stop actions to all nodes.", replicationJobStopActionsResponse.createAggregatedException());
                            } else {
                                LOG.debug("Done broadcasting the replication job stop actions to all nodes. Response: " + replicationJobStopActionsResponse);
                            }
                            // The stops are applied even when some nodes failed, so the model
                            // matches what was requested. The start actions are computed only
                            // after that.
                            Manager.this.currentReplicationJobs.updateWithStopActions(stopActions);

                            final ReplicationJobStartActions startActions = orchestrator.getReplicationJobStartActions(serversThatCanBeUsed);
                            Manager.this.client.execute(
                                    ReplicationJobStartActionsAction.INSTANCE,
                                    new ReplicationJobStartActionsRequest(nodesInfo.getLocalNodeName(), startActions),
                                    new ActionListener<ReplicationJobStartActionsResponse>() {
                                        @Override
                                        public void onResponse(ReplicationJobStartActionsResponse replicationJobStartActionsResponse) {
                                            if (replicationJobStartActionsResponse.hasFailures()) {
                                                LOG.error("Failed to broadcast the replication job start actions to all nodes.", replicationJobStartActionsResponse.createAggregatedException());
                                            } else {
                                                LOG.debug("Done broadcasting the replication job start actions to all nodes. Response: " + replicationJobStartActionsResponse);
                                            }
                                            Manager.this.currentReplicationJobs.updateWithStartActions(startActions);
                                        }

                                        @Override
                                        public void onFailure(Exception ex) {
                                            LOG.error("Failed to broadcast the replication job start actions to all nodes.", ex);
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            LOG.error("Failed to broadcast the replication job stop actions to all nodes.", ex);
                        }
                    }
            );
        }

        /**
         * Same stop-then-start chain as redistributeReplicationJobsOnChangedConnections, but
         * driven by a received job set and with no equal-distribution shortcut. The latest jobs
         * are merged into the model after the stops and again after the starts, so definitions
         * from the new set are not lost when the start update is applied.
         */
        private void processReplicationJobs(ReplicationJobs latestJobs, boolean thisIsTheMasterNode) {
            LOG.debug("processReplicationJobs latestJobs=" + latestJobs + ", thisIsTheMasterNode=" + thisIsTheMasterNode);
            if (!thisIsTheMasterNode) {
                return;
            }

            Set<String> connectedServers = Manager.this.connections.getUUIDsOfServers();
            Set<String> serversThatCanBeUsed = Manager.this.connections.getUUIDsOfServersThatCanBeUsedForReplication();

            ReplicationJobsOrchestrator orchestrator = new ReplicationJobsOrchestrator(Manager.this.currentReplicationJobs);

            LOG.info(orchestrator.getTransactionId() + ": Orchestrator starts to redistribute replication jobs.");
            orchestrator.updateStateOfReplicationJobsOfNoLongerConnectedServers(connectedServers);
            final ReplicationJobStopActions stopActions = orchestrator.getReplicationJobStopActions(latestJobs, serversThatCanBeUsed);
            Manager.this.client.execute(
                    ReplicationJobStopActionsAction.INSTANCE,
                    new ReplicationJobStopActionsRequest(nodesInfo.getLocalNodeName(), stopActions),
                    new ActionListener<ReplicationJobStopActionsResponse>() {
                        @Override
                        public void onResponse(ReplicationJobStopActionsResponse replicationJobStopActionsResponse) {
                            if (replicationJobStopActionsResponse.hasFailures()) {
                                LOG.error("Failed to broadcast the replication job stop actions to all nodes.", replicationJobStopActionsResponse.createAggregatedException());
                            } else {
                                LOG.debug("Done broadcasting the replication job stop actions to all nodes. Response: " + replicationJobStopActionsResponse);
                            }
                            Manager.this.currentReplicationJobs.updateWithStopActions(stopActions);
                            Manager.this.currentReplicationJobs.updateWithLatestJobs(latestJobs);

                            final ReplicationJobStartActions startActions = orchestrator.getReplicationJobStartActions(latestJobs, serversThatCanBeUsed);
                            Manager.this.client.execute(
                                    ReplicationJobStartActionsAction.INSTANCE,
                                    new ReplicationJobStartActionsRequest(nodesInfo.getLocalNodeName(), startActions),
                                    new ActionListener<ReplicationJobStartActionsResponse>() {
                                        @Override
                                        public void onResponse(ReplicationJobStartActionsResponse replicationJobStartActionsResponse) {
                                            if (replicationJobStartActionsResponse.hasFailures()) {
                                                LOG.error("Failed to broadcast the replication job start actions to all nodes.", replicationJobStartActionsResponse.createAggregatedException());
                                            } else {
                                                LOG.debug("Done broadcasting the replication job start actions to all nodes. Response: " + replicationJobStartActionsResponse);
                                            }
                                            Manager.this.currentReplicationJobs.updateWithStartActions(startActions);
                                            Manager.this.currentReplicationJobs.updateWithLatestJobs(latestJobs);
                                        }

                                        @Override
                                        public void onFailure(Exception ex) {
                                            LOG.error("Failed to broadcast the replication job start actions to all nodes.", ex);
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onFailure(Exception ex) {
                            LOG.error("Failed to broadcast the replication job stop actions to all nodes.", ex);
                        }
                    }
            );
        }
    }

    /**
     * Broadcasts a job set received from a client. The nodes then queue it through
     * queueAsLatestReplicationJobs for their checker. The listener is used without a null check in
     * both branches, so callers must pass one.
     */
    public void processReceivedReplicationJobs(ReplicationJobs latestJobs, ActionListener<ReplicationJobsSetResponse> afterExecution) {
        LOG.debug("processReceivedReplicationJobs latestJobs=" + latestJobs + ", afterExecution=" + afterExecution);
        client.execute(
                ReplicationJobsSetAction.INSTANCE,
                new ReplicationJobsSetRequest(nodesInfo.getLocalNodeName(), latestJobs),
                new ActionListener<ReplicationJobsSetResponse>() {
                    @Override
                    public void onResponse(ReplicationJobsSetResponse replicationJobsSetResponse) {
                        if (replicationJobsSetResponse.hasFailures()) {
                            OpenSearchException aggregatedException = replicationJobsSetResponse.createAggregatedException();
                            LOG.error("Failed to broadcast the replication jobs to all nodes.", aggregatedException);
                            afterExecution.onFailure(aggregatedException);
                        } else {
                            afterExecution.onResponse(replicationJobsSetResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast the replication jobs to all nodes.", ex);
                        afterExecution.onFailure(ex);
                    }
                }
        );
    }

    /**
     * Sends the stop actions to the BPC servers connected to this node.
     */
    public void stopReplicationJobsOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobStopActions stopActions) {
        LOG.debug("stopReplicationJobsOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", stopActions=" + stopActions);
        String transactionId = stopActions.getTransactionId();
        for (ReplicationJobStopAction stopAction : stopActions) {
            String replicationJobId = stopAction.getReplicationJobId();
            String serverUUID = stopAction.getServerUUID();

            currentReplicationJobs.setReplicationJobStateToStopRequested(replicationJobId);

            final ReplicationJobStopActionWebsocketMessage replicationJobStopActionWebsocketMessage = new ReplicationJobStopActionWebsocketMessage(replicationJobId, serverUUID, transactionId);
            LOG.info(transactionId + ": Sending a websocket message to the BPC server " +
                    "with the UUID '" + serverUUID + "' to stop the replication job " +
                    "with the ID '" + replicationJobId + "'."
            );
            this.connections.sendWebsocketMessageToServerUUID(replicationJobStopActionWebsocketMessage, serverUUID);
        }
    }

    /**
     * Sends the start actions to the BPC servers connected to this node.
     */
    public void startReplicationJobsOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobStartActions startActions) {
        LOG.debug("startReplicationJobsOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", startActions=" + startActions);
        String transactionId = startActions.getTransactionId();
        for (ReplicationJobStartAction startAction : startActions) {
            String replicationJobId = startAction.getReplicationJobId();
            String serverUUID = startAction.getServerUUID();

            currentReplicationJobs.setReplicationJobStateToStartRequested(replicationJobId, serverUUID);

            final ReplicationJobStartActionWebsocketMessage replicationJobStartActionWebsocketMessage = new ReplicationJobStartActionWebsocketMessage(replicationJobId, serverUUID, transactionId);
            LOG.info(transactionId + ": Sending a websocket message to the BPC server " +
                    "with the UUID '" + serverUUID + "' to start the replication job " +
                    "with the ID '" + replicationJobId + "'."
            );
            this.connections.sendWebsocketMessageToServerUUID(replicationJobStartActionWebsocketMessage, serverUUID);
        }
    }

    /**
     * Broadcasts the forced start to all nodes. Aggregated per-node failures and transport
     * failures both reach the listener's onFailure, so the caller only sees success when every
     * node handled it. The listener must be non-null.
     */
    public void onForcedStartOfReplicationJobAction(
            ReplicationJobForcedStartActionDTO forcedStartAction,
            ActionListener<ReplicationJobForcedStartResponse> afterExecution
    ) {
        LOG.debug("onForcedStartOfReplicationJobAction forcedStartAction=" + forcedStartAction + ", afterExecution=" + afterExecution);
        client.execute(
                ReplicationJobForcedStartAction.INSTANCE,
                new ReplicationJobForcedStartRequest(nodesInfo.getLocalNodeName(), forcedStartAction),
                new ActionListener<ReplicationJobForcedStartResponse>() {
                    @Override
                    public void onResponse(ReplicationJobForcedStartResponse replicationJobForcedStartResponse) {
                        if (replicationJobForcedStartResponse.hasFailures()) {
                            OpenSearchException aggregatedException = replicationJobForcedStartResponse.createAggregatedException();
                            LOG.error("Failed to broadcast the forced start of a replication job action to all nodes.", aggregatedException);
                            afterExecution.onFailure(aggregatedException);
                        } else {
                            afterExecution.onResponse(replicationJobForcedStartResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast the forced start of a replication job action to all nodes.", ex);
                        afterExecution.onFailure(ex);
                    }
                }
        );
    }

    /**
     * Goes to every registered session with no exclusion, not to a single server UUID as with
     * orchestrated starts. The job model is not changed here.
     */
    public void forcedStartOfReplicationJobOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobForcedStartActionDTO forcedStartAction) {
        LOG.debug("forcedStartOfReplicationJobOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", forcedStartAction=" + forcedStartAction);
        final ReplicationJobForcedStartWebsocketMessage replicationJobForcedStartWebsocketMessage = new ReplicationJobForcedStartWebsocketMessage(forcedStartAction);
        this.connections.sendWebsocketMessage(replicationJobForcedStartWebsocketMessage, null);
    }


    /**
     * Same broadcast-and-report pattern as the forced start, using the restart action. Any
     * per-node failure turns the whole call into a failure for the caller.
     */
    public void onRestartOfReplicationJobAction(
            ReplicationJobRestartActionDTO restartAction,
            ActionListener<ReplicationJobRestartResponse> afterExecution
    ) {
        LOG.debug("onRestartOfReplicationJobAction restartAction=" + restartAction + ", afterExecution=" + afterExecution);
        client.execute(
                ReplicationJobRestartAction.INSTANCE,
                new ReplicationJobRestartRequest(nodesInfo.getLocalNodeName(), restartAction),
                new ActionListener<ReplicationJobRestartResponse>() {
                    @Override
                    public void onResponse(ReplicationJobRestartResponse replicationJobRestartResponse) {
                        if (replicationJobRestartResponse.hasFailures()) {
                            OpenSearchException aggregatedException = replicationJobRestartResponse.createAggregatedException();
                            LOG.error("Failed to broadcast the replication job restart action to all nodes.", aggregatedException);
                            afterExecution.onFailure(aggregatedException);
                        } else {
                            afterExecution.onResponse(replicationJobRestartResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast the replication job restart action to all nodes.", ex);
                        afterExecution.onFailure(ex);
                    }
                }
        );
    }

    /**
     * Sent to every registered session with no exclusion. The job model is not changed here.
     */
    public void restartOfReplicationJobOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobRestartActionDTO restartAction) {
        LOG.debug("restartOfReplicationJobOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", restartAction=" + restartAction);
        final ReplicationJobRestartWebsocketMessage replicationJobRestartWebsocketMessage = new ReplicationJobRestartWebsocketMessage(restartAction);
        this.connections.sendWebsocketMessage(replicationJobRestartWebsocketMessage, null);
    }


    /**
     * Same broadcast-and-report pattern, for manually starting tailsync. The listener must be
     * non-null.
     */
    public void onManualStartOfTailsyncAction(
            TailsyncManualStartActionDTO manualStartAction,
            ActionListener<TailsyncManualStartResponse> afterExecution
    ) {
        LOG.debug("onManualStartOfTailsyncAction manualStartAction=" + manualStartAction + ", afterExecution=" + afterExecution);
        client.execute(
                TailsyncManualStartAction.INSTANCE,
                new TailsyncManualStartRequest(nodesInfo.getLocalNodeName(), manualStartAction),
                new ActionListener<TailsyncManualStartResponse>() {
                    @Override
                    public void onResponse(TailsyncManualStartResponse tailsyncManualStartResponse) {
                        if (tailsyncManualStartResponse.hasFailures()) {
                            OpenSearchException aggregatedException = tailsyncManualStartResponse.createAggregatedException();
                            LOG.error("Failed to broadcast the manual start of tailsync action to all nodes.", aggregatedException);
                            afterExecution.onFailure(aggregatedException);
                        } else {
                            afterExecution.onResponse(tailsyncManualStartResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast the manual start of tailsync action to all nodes.", ex);
                        afterExecution.onFailure(ex);
                    }
                }
        );
    }

    /**
     * Wraps the action in a tailsync websocket message for all registered sessions. Nothing in the
     * local model changes.
     */
    public void manualStartOfTailsyncOnConnectedServers(String sendFromOpenSearchNode, TailsyncManualStartActionDTO manualStartAction) {
        LOG.debug("manualStartOfTailsyncOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", manualStartAction=" + manualStartAction);
        final TailsyncManualStartWebsocketMessage tailsyncManualStartWebsocketMessage = new TailsyncManualStartWebsocketMessage(manualStartAction);
        this.connections.sendWebsocketMessage(tailsyncManualStartWebsocketMessage, null);
    }


    /**
     * Broadcasts the refresh of one job's lookup joins. Aggregated per-node failures are passed on
     * to the caller's listener.
     */
    public void onRefreshLookupJoinsOfReplicationJobAction(
            ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsAction,
            ActionListener<ReplicationJobRefreshLookupJoinsResponse> afterExecution
    ) {
        LOG.debug("onRefreshLookupJoinsOfReplicationJobAction refreshLookupJoinsAction=" + refreshLookupJoinsAction + ", afterExecution=" + afterExecution);
        client.execute(
                ReplicationJobRefreshLookupJoinsAction.INSTANCE,
                new ReplicationJobRefreshLookupJoinsRequest(nodesInfo.getLocalNodeName(), refreshLookupJoinsAction),
                new ActionListener<>() {
                    @Override
                    public void onResponse(ReplicationJobRefreshLookupJoinsResponse replicationJobRefreshLookupJoinsResponse) {
                        if (replicationJobRefreshLookupJoinsResponse.hasFailures()) {
                            OpenSearchException aggregatedException = replicationJobRefreshLookupJoinsResponse.createAggregatedException();
                            LOG.error("Failed to broadcast the refresh lookup joins of replication job action to all nodes.", aggregatedException);
                            afterExecution.onFailure(aggregatedException);
                        } else {
                            afterExecution.onResponse(replicationJobRefreshLookupJoinsResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast the refresh lookup joins of replication job action to all nodes.", ex);
                        afterExecution.onFailure(ex);
                    }
                }
        );
    }

    public void refreshLookupJoinsOfReplicationJobOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
        LOG.debug("restartOfReplicationJobOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", refreshLookupJoinsAction=" + refreshLookupJoinsAction);
        // Every registered session gets the message. Which job is refreshed is carried inside the
        // action DTO.
        final RefreshLookupJoinsOfReplicationJobWebsocketMessage refreshLookupJoinsOfReplicationJobWebsocketMessage = new RefreshLookupJoinsOfReplicationJobWebsocketMessage(refreshLookupJoinsAction);
        this.connections.sendWebsocketMessage(refreshLookupJoinsOfReplicationJobWebsocketMessage, null);
    }

    /**
     * The all-jobs variant of the lookup join refresh, with the same failure handling as the
     * single-job one.
     */
    public void onRefreshLookupJoinsOfAllReplicationJobsAction(
            ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction,
            ActionListener<ReplicationJobsRefreshAllLookupJoinsResponse> afterExecution
    ) {
        LOG.debug("onRefreshLookupJoinsOfAllReplicationJobsAction refreshLookupJoinsAction=" + refreshLookupJoinsAction + ", afterExecution=" + afterExecution);
        client.execute(
                ReplicationJobsRefreshAllLookupJoinsAction.INSTANCE,
                new ReplicationJobsRefreshAllLookupJoinsRequest(nodesInfo.getLocalNodeName(), refreshLookupJoinsAction),
                new ActionListener<>() {
                    @Override
                    public void onResponse(ReplicationJobsRefreshAllLookupJoinsResponse replicationJobsRefreshAllLookupJoinsResponse) {
                        if (replicationJobsRefreshAllLookupJoinsResponse.hasFailures()) {
                            OpenSearchException aggregatedException = replicationJobsRefreshAllLookupJoinsResponse.createAggregatedException();
                            LOG.error("Failed to broadcast the refresh lookup joins of all replication jobs to all nodes.", aggregatedException);
                            afterExecution.onFailure(aggregatedException);
                        } else {
                            afterExecution.onResponse(replicationJobsRefreshAllLookupJoinsResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast the refresh lookup joins of all replication jobs to all nodes.", ex);
                        afterExecution.onFailure(ex);
                    }
                }
        );
    }

    public void refreshLookupJoinsOfAllReplicationJobsOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobsRefreshLookupJoinsActionDTO refreshLookupJoinsAction) {
        LOG.debug("refreshLookupJoinsOfAllReplicationJobsOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", refreshLookupJoinsAction=" + refreshLookupJoinsAction);
        final RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage refreshLookupJoinsOfAllReplicationJobsWebsocketMessage = new RefreshLookupJoinsOfAllReplicationJobsWebsocketMessage(refreshLookupJoinsAction);
        this.connections.sendWebsocketMessage(refreshLookupJoinsOfAllReplicationJobsWebsocketMessage, null);
    }


    /**
     * Broadcasts the clearing of lookup join caches. The caller's listener sees any per-node
     * failure as onFailure.
     */
    public void onClearLookupJoinCachesOfReplicationJobsAction(
            ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesAction,
            ActionListener<ReplicationJobsClearLookupJoinCachesResponse> afterExecution
    ) {
        LOG.debug("onClearLookupJoinCachesOfReplicationJobsAction clearLookupJoinCachesAction=" + clearLookupJoinCachesAction + ", afterExecution=" + afterExecution);
        client.execute(
                ReplicationJobsClearLookupJoinCachesAction.INSTANCE,
                new ReplicationJobsClearLookupJoinCachesRequest(nodesInfo.getLocalNodeName(), clearLookupJoinCachesAction),
                new ActionListener<>() {
                    @Override
                    public void onResponse(ReplicationJobsClearLookupJoinCachesResponse replicationJobsClearLookupJoinCachesResponse) {
                        if (replicationJobsClearLookupJoinCachesResponse.hasFailures()) {
                            OpenSearchException aggregatedException = replicationJobsClearLookupJoinCachesResponse.createAggregatedException();
                            LOG.error("Failed to broadcast the clear lookup join caches of replication jobs action to all nodes.", aggregatedException);
                            afterExecution.onFailure(aggregatedException);
                        } else {
                            afterExecution.onResponse(replicationJobsClearLookupJoinCachesResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast the clear lookup join caches of replication jobs action to all nodes.", ex);
                        afterExecution.onFailure(ex);
                    }
                }
        );
    }

    public void clearLookupJoinCachesOfReplicationJobsOnConnectedServers(String sendFromOpenSearchNode, ReplicationJobsClearLookupJoinCachesActionDTO clearLookupJoinCachesAction) {
        LOG.debug("clearLookupJoinCachesOfReplicationJobsOnConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", clearLookupJoinCachesAction=" + clearLookupJoinCachesAction);
        final ClearLookupJoinCachesOfReplicationJobsWebsocketMessage clearLookupJoinCachesOfReplicationJobsWebsocketMessage = new ClearLookupJoinCachesOfReplicationJobsWebsocketMessage(clearLookupJoinCachesAction);
        this.connections.sendWebsocketMessage(clearLookupJoinCachesOfReplicationJobsWebsocketMessage, null);
    }


    /**
     * Converts a server's stop acknowledgement into a DTO with action STOP and broadcasts it. The
     * cluster master node, which owns the authoritative model, then applies it. A null message is
     * ignored.
     */
    public void processReceivedWebsocketMessage(ReplicationJobStopAcknowledgementWebsocketMessage jobStoppedWebsocketMessage) {
        LOG.debug("processReceivedWebsocketMessage jobStoppedWebsocketMessage=" + jobStoppedWebsocketMessage);
        if (jobStoppedWebsocketMessage != null) {
            LOG.info(
                    jobStoppedWebsocketMessage.getTransactionId() + ": " +
                            "Received a acknowledgement websocket message from the BPC server with the UUID " +
                            "'" + jobStoppedWebsocketMessage.getServerUUID() + "' that the replication job " +
                            "with the ID '" + jobStoppedWebsocketMessage.getJobId() + "' has been stopped."
            );

            final ReplicationJobActionAcknowledgementDTO replicationJobActionAcknowledgement = new ReplicationJobActionAcknowledgementDTO(
                    jobStoppedWebsocketMessage.getJobId(),
                    jobStoppedWebsocketMessage.getServerUUID(),
                    ReplicationJobActionAcknowledgementDTO.ReplicationJobAction.STOP,
                    jobStoppedWebsocketMessage.getTransactionId(),
                    jobStoppedWebsocketMessage.getSendedAtInUtc()
            );
            informAllNodesAboutReplicationJobActionAcknowledgement(replicationJobActionAcknowledgement);
        }
    }

    /**
     * Same conversion with action START. On the master node this moves the job to started for the
     * acknowledging server.
     */
    public void processReceivedWebsocketMessage(ReplicationJobStartAcknowledgementWebsocketMessage jobStartedWebsocketMessage) {
        LOG.debug("processReceivedWebsocketMessage jobStartedWebsocketMessage=" + jobStartedWebsocketMessage);
        if (jobStartedWebsocketMessage != null) {
            LOG.info(
                    jobStartedWebsocketMessage.getTransactionId() + ": " +
                            "Received a acknowledgement websocket message from the BPC server with the UUID " +
                            "'" + jobStartedWebsocketMessage.getServerUUID() + "' that the replication job " +
                            "with the ID '" + jobStartedWebsocketMessage.getJobId() + "' has been started."
            );

            final ReplicationJobActionAcknowledgementDTO replicationJobActionAcknowledgement = new ReplicationJobActionAcknowledgementDTO(
                    jobStartedWebsocketMessage.getJobId(),
                    jobStartedWebsocketMessage.getServerUUID(),
                    ReplicationJobActionAcknowledgementDTO.ReplicationJobAction.START,
                    jobStartedWebsocketMessage.getTransactionId(),
                    jobStartedWebsocketMessage.getSendedAtInUtc()
            );
            informAllNodesAboutReplicationJobActionAcknowledgement(replicationJobActionAcknowledgement);
        }
    }

    /**
     * Converted with action FORCED_START and broadcast like the others. On the master node,
     * however, no state change follows for this action.
     */
    public void processReceivedWebsocketMessage(ReplicationJobForcedStartAcknowledgementWebsocketMessage jobForcedStartedWebsocketMessage) {
        LOG.debug("processReceivedWebsocketMessage jobForcedStartedWebsocketMessage=" + jobForcedStartedWebsocketMessage);
        if (jobForcedStartedWebsocketMessage != null) {
            LOG.info(
                    jobForcedStartedWebsocketMessage.getTransactionId() + ": " +
                            "Received a acknowledgement websocket message from the BPC server with the UUID " +
                            "'" + jobForcedStartedWebsocketMessage.getServerUUID() + "' that the replication job " +
                            "with the ID '" + jobForcedStartedWebsocketMessage.getJobId() + "' has been forced started."
            );

            final ReplicationJobActionAcknowledgementDTO replicationJobActionAcknowledgement = new ReplicationJobActionAcknowledgementDTO(
                    jobForcedStartedWebsocketMessage.getJobId(),
                    jobForcedStartedWebsocketMessage.getServerUUID(),
                    ReplicationJobActionAcknowledgementDTO.ReplicationJobAction.FORCED_START,
                    jobForcedStartedWebsocketMessage.getTransactionId(),
                    jobForcedStartedWebsocketMessage.getSendedAtInUtc()
            );
            informAllNodesAboutReplicationJobActionAcknowledgement(replicationJobActionAcknowledgement);
        }
    }

    /**
     * Converted with action RESTART. Like FORCED_START, the master node receives it but does not
     * change any job state for it.
     */
    public void processReceivedWebsocketMessage(ReplicationJobRestartAcknowledgementWebsocketMessage jobRestartedWebsocketMessage) {
        LOG.debug("processReceivedWebsocketMessage jobRestartedWebsocketMessage=" + jobRestartedWebsocketMessage);
        if (jobRestartedWebsocketMessage != null) {
            LOG.info(
                    jobRestartedWebsocketMessage.getTransactionId() + ": " +
                            "Received a acknowledgement websocket message from the BPC server with the UUID " +
                            "'" + jobRestartedWebsocketMessage.getServerUUID() + "' that the replication job " +
                            "with the ID '" + jobRestartedWebsocketMessage.getJobId() + "' has been re-started."
            );

            final ReplicationJobActionAcknowledgementDTO replicationJobActionAcknowledgement = new ReplicationJobActionAcknowledgementDTO(
                    jobRestartedWebsocketMessage.getJobId(),
                    jobRestartedWebsocketMessage.getServerUUID(),
                    ReplicationJobActionAcknowledgementDTO.ReplicationJobAction.RESTART,
                    jobRestartedWebsocketMessage.getTransactionId(),
                    jobRestartedWebsocketMessage.getSendedAtInUtc()
            );
            informAllNodesAboutReplicationJobActionAcknowledgement(replicationJobActionAcknowledgement);
        }
    }

    /**
     * Acknowledgements reach the master node only through this broadcast, because the server may
     * be connected to any node. Failures are logged only, so a lost acknowledgement leaves the job
     * in its requested state.
     */
    private void informAllNodesAboutReplicationJobActionAcknowledgement(ReplicationJobActionAcknowledgementDTO replicationJobActionAcknowledgement) {
        LOG.debug("informAllNodesAboutReplicationJobActionAcknowledgement replicationJobActionAcknowledgement=" + replicationJobActionAcknowledgement);
        client.execute(
                ReplicationJobActionAcknowledgedAction.INSTANCE,
                new ReplicationJobActionAcknowledgedRequest(nodesInfo.getLocalNodeName(), replicationJobActionAcknowledgement),
                new ActionListener<ReplicationJobActionAcknowledgedResponse>() {
                    @Override
                    public void onResponse(ReplicationJobActionAcknowledgedResponse replicationJobActionAcknowledgedResponse) {
                        if (replicationJobActionAcknowledgedResponse.hasFailures()) {
                            LOG.error("Failed to broadcast a replication job action acknowledged message to all nodes.", replicationJobActionAcknowledgedResponse.createAggregatedException());
                        } else {
                            LOG.debug("Done broadcasting a replication job action acknowledged message to all nodes. Response: " + replicationJobActionAcknowledgedResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast a replication job action acknowledged message to all nodes.", ex);
                    }
                }
        );
    }

    /**
     * Every node receives the acknowledgement, but only the cluster master node applies it, so the
     * job model has a single writer.
     */
    public void processReplicationJobActionAcknowledgement(String sendFromOpenSearchNode, ReplicationJobActionAcknowledgementDTO replicationJobActionAcknowledgement) {
        LOG.debug("processReplicationJobActionAcknowledgement sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", replicationJobActionAcknowledgement=" + replicationJobActionAcknowledgement);
        nodesInfo.ifThisNodeIsTheMasterNodeOrElse(
                () -> _processReplicationJobActionAcknowledgement(sendFromOpenSearchNode, replicationJobActionAcknowledgement),
                () -> {
                    // Things must be handled by the master node, so let's do here nothing
                    LOG.debug("Skipping, the received replication job action acknowledgements must be processed on the master node only.");
                }
        );
    }

    /**
     * Only STOP and START acknowledgements change state. The acknowledging server UUID is passed
     * along, so the model records which server stopped or started the job.
     */
    public void _processReplicationJobActionAcknowledgement(String sendFromOpenSearchNode, ReplicationJobActionAcknowledgementDTO replicationJobActionAcknowledgement) {
        LOG.debug("_processReplicationJobActionAcknowledgement sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", replicationJobActionAcknowledgement=" + replicationJobActionAcknowledgement);
        if (replicationJobActionAcknowledgement != null) {
            String replicationJobId = replicationJobActionAcknowledgement.getReplicationJobId();
            String acknowledgedOnServerUUID = replicationJobActionAcknowledgement.getAcknowledgedOnServerUUID();
            ReplicationJobActionAcknowledgementDTO.ReplicationJobAction action = replicationJobActionAcknowledgement.getAction();
            String transactionId = replicationJobActionAcknowledgement.getTransactionId();

            if (action == ReplicationJobActionAcknowledgementDTO.ReplicationJobAction.STOP) {
                currentReplicationJobs.setReplicationJobStateToStopped(replicationJobId, acknowledgedOnServerUUID);
            }
            if (action == ReplicationJobActionAcknowledgementDTO.ReplicationJobAction.START) {
                currentReplicationJobs.setReplicationJobStateToStarted(replicationJobId, acknowledgedOnServerUUID);
            }
        }
    }

    /**
     * Requests the replication job stats from the connected BPC servers and waits for their answers.
     */
    public ReplicationJobsWithRuntimeStatsFromAllServersDTO getReplicationJobStatsFromConnectedServers(String sendFromOpenSearchNode, ReplicationJobStatsGetActionDTO replicationJobStatsGetAction) {
        LOG.debug("getReplicationJobStatsFromConnectedServers sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", replicationJobStatsGetAction=" + replicationJobStatsGetAction);
        // The communication id in the request message is what the server echoes back, and it is
        // the key under which processReceivedReplicationJobStatsResponseWebsocketMessage files the
        // answer.
        final String communicationId = replicationJobStatsGetAction.getCommunicationId();
        final ReplicationJobStatsRequestWebsocketMessage requestWebsocketMessage = new ReplicationJobStatsRequestWebsocketMessage(communicationId);
        try {
            this.connections.sendWebsocketMessage(
                    requestWebsocketMessage,
                    null,
                    new BpcConnections.PreSendWebsocketMessagesCallback() {
                        @Override
                        public void goingToSendNumberOfWebsocketMessages(int numberOfWebsocketMessages) {
                            // The wait entry is created with the number of messages about to be
                            // sent, before any is sent, so a fast answer already finds its entry.
                            replicationJobStatsRequests.prepareFor(communicationId, numberOfWebsocketMessages);
                        }
                    },
                    new BpcConnections.PostSendWebsocketMessagesCallback() {
                        @Override
                        public void websocketMessagesSent(int successful, int failed) {
                            // Failed sends are counted down at once. Example: with 3 recipients
                            // and 1 failed send, the latch drops from 3 to 2 and waits for two
                            // answers or 30 seconds.
                            replicationJobStatsRequests.updateForSentWebsocketMessages(communicationId, successful, failed);
                        }
                    }
            );
            // This blocks the calling thread. After the wait the entry is removed and whatever
            // answers arrived are returned, which may be a partial set.
            replicationJobStatsRequests.await(communicationId);
            return replicationJobStatsRequests.getAndRemove(communicationId);
        } catch (Exception ex) {
            // On any failure the entry is removed so it does not stay in the map, and the cause is
            // rethrown wrapped in an OpenSearchException.
            replicationJobStatsRequests.remove(communicationId);
            throw new OpenSearchException(ex);
        }
    }

    public void processReceivedReplicationJobStatsResponseWebsocketMessage(ReplicationJobStatsResponseWebsocketMessage replicationJobStatsResponseWebsocketMessage) {
        LOG.debug("processReceivedReplicationJobStatsResponseWebsocketMessage replicationJobStatsResponseWebsocketMessage=" + replicationJobStatsResponseWebsocketMessage);
        // A null message is ignored. Answers without a waiting entry, for example ones arriving
        // after the wait ended, are dropped in handleReceivedReplicationJobStats.
        if (replicationJobStatsResponseWebsocketMessage != null) {
            replicationJobStatsRequests.handleReceivedReplicationJobStats(
                    replicationJobStatsResponseWebsocketMessage.getCommunicationId(),
                    replicationJobStatsResponseWebsocketMessage.getReplicationJobStats()
            );
        }
    }

    /**
     * Fails at once, before any transport, when no BPC master server is set. Otherwise every node
     * sends the schedule to the master server if that server is connected to it.
     */
    public void onBackupJobScheduleAction(
            BackupJobScheduleActionDTO backupJobScheduleAction,
            ActionListener<BackupJobScheduleResponse> afterExecution
    ) {
        LOG.debug("onBackupJobScheduleAction backupJobScheduleAction=" + backupJobScheduleAction + ", afterExecution=" + afterExecution);
        // Checks this node's view of the master only. If other nodes disagree, they decide on
        // their own in scheduleBackupJobOnMasterServer.
        if (getMasterServerUUID() == null) {
            afterExecution.onFailure(new OpenSearchException(NO_MASTER_SERVER_SET_MESSAGE));
            return;
        }
        client.execute(
                BackupJobScheduleAction.INSTANCE,
                new BackupJobScheduleRequest(nodesInfo.getLocalNodeName(), backupJobScheduleAction),
                new ActionListener<BackupJobScheduleResponse>() {
                    @Override
                    public void onResponse(BackupJobScheduleResponse backupJobScheduleResponse) {
                        if (backupJobScheduleResponse.hasFailures()) {
                            OpenSearchException aggregatedException = backupJobScheduleResponse.createAggregatedException();
                            LOG.error("Failed to broadcast the backup job schedule action to all nodes.", aggregatedException);
                            afterExecution.onFailure(aggregatedException);
                        } else {
                            afterExecution.onResponse(backupJobScheduleResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast the backup job schedule action to all nodes.", ex);
                        afterExecution.onFailure(ex);
                    }
                }
        );
    }

    public void scheduleBackupJobOnMasterServer(String sendFromOpenSearchNode, BackupJobScheduleActionDTO backupJobScheduleAction) {
        LOG.debug("scheduleBackupJobOnMasterServer sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", backupJobScheduleAction=" + backupJobScheduleAction);
        // The boolean result is dropped. Nodes without a connection to the master server send
        // nothing, and only the node holding that session sends the schedule.
        sendWebsocketMessageToMasterServer(new BackupJobScheduleWebsocketMessage(backupJobScheduleAction));
    }

    /**
     * Same rule as onBackupJobScheduleAction.
     */
    public void onBackupJobDeleteAction(
            BackupJobDeleteActionDTO backupJobDeleteAction,
            ActionListener<BackupJobDeleteResponse> afterExecution
    ) {
        LOG.debug("onBackupJobDeleteAction backupJobDeleteAction=" + backupJobDeleteAction + ", afterExecution=" + afterExecution);
        // Fails before any transport when this node knows of no master server, like the schedule
        // action.
        if (getMasterServerUUID() == null) {
            afterExecution.onFailure(new OpenSearchException(NO_MASTER_SERVER_SET_MESSAGE));
            return;
        }
        client.execute(
                BackupJobDeleteAction.INSTANCE,
                new BackupJobDeleteRequest(nodesInfo.getLocalNodeName(), backupJobDeleteAction),
                new ActionListener<BackupJobDeleteResponse>() {
                    @Override
                    public void onResponse(BackupJobDeleteResponse backupJobDeleteResponse) {
                        if (backupJobDeleteResponse.hasFailures()) {
                            OpenSearchException aggregatedException = backupJobDeleteResponse.createAggregatedException();
                            LOG.error("Failed to broadcast the backup job delete action to all nodes.", aggregatedException);
                            afterExecution.onFailure(aggregatedException);
                        } else {
                            afterExecution.onResponse(backupJobDeleteResponse);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        LOG.error("Failed to broadcast the backup job delete action to all nodes.", ex);
                        afterExecution.onFailure(ex);
                    }
                }
        );
    }

    public void deleteBackupJobOnMasterServer(String sendFromOpenSearchNode, BackupJobDeleteActionDTO backupJobDeleteAction) {
        LOG.debug("deleteBackupJobOnMasterServer sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", backupJobDeleteAction=" + backupJobDeleteAction);
        // As with scheduling, only a node with a session to the master server actually sends the
        // delete, and the result is dropped.
        sendWebsocketMessageToMasterServer(new BackupJobDeleteWebsocketMessage(backupJobDeleteAction));
    }

    /**
     * Returns whether the BPC master server is connected to this node and the start was sent to
     * it.
     */
    public boolean startBackupJobOnMasterServer(String sendFromOpenSearchNode, BackupJobStartActionDTO backupJobStartAction) {
        LOG.debug("startBackupJobOnMasterServer sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", backupJobStartAction=" + backupJobStartAction);
        return sendWebsocketMessageToMasterServer(new BackupJobStartWebsocketMessage(backupJobStartAction));
    }

    /**
     * Sends the message to the BPC master server only if it is connected to this node. Returns
     * whether it was sent successfully.
     */
    private boolean sendWebsocketMessageToMasterServer(WebsocketMessage websocketMessage) {
        LOG.debug("sendWebsocketMessageToMasterServer websocketMessage=" + websocketMessage);
        final String masterServerUUID = getMasterServerUUID();
        if (masterServerUUID == null) {
            LOG.debug("Nothing to do ... there is no BPC master server");
            return false;
        }
        // A one-element array, because the lambda cannot assign a local variable. The value is
        // read right after the call, so this relies on the post-send callback having run before
        // sendWebsocketMessageToServerUUIDs returns.
        final int[] successfullySent = {0};
        this.connections.sendWebsocketMessageToServerUUIDs(
                websocketMessage,
                Collections.singletonList(masterServerUUID),
                null,
                (successful, failed) -> successfullySent[0] = successful
        );
        if (successfullySent[0] > 0) {
            LOG.info("Sent the websocket message " + websocketMessage + " to the BPC master server with the UUID '" + masterServerUUID + "'.");
        }
        return successfullySent[0] > 0;
    }

    /**
     * Asks the BPC master server for its backup job infos and waits up to 30 seconds for the
     * answer. Returns null when the master server is not connected to this node, and throws when
     * it is but its answer did not come.
     */
    public BackupJobInfosDTO getBackupJobInfosFromMasterServer(String sendFromOpenSearchNode, BackupJobInfosGetActionDTO backupJobInfosGetAction) {
        LOG.debug("getBackupJobInfosFromMasterServer sendFromOpenSearchNode=" + sendFromOpenSearchNode + ", backupJobInfosGetAction=" + backupJobInfosGetAction);
        final String masterServerUUID = getMasterServerUUID();
        if (masterServerUUID == null) {
            LOG.debug("Nothing to do ... there is no BPC master server");
            return null;
        }
        final String communicationId = backupJobInfosGetAction.getCommunicationId();
        // Set by the pre-send callback. Zero after the call means no session for the master server
        // is registered here, as the check below relies on.
        final int[] numberOfRecipients = {0};
        final List<BackupJobInfosDTO> answers;
        try {
            this.connections.sendWebsocketMessageToServerUUIDs(
                    new BackupJobInfosRequestWebsocketMessage(communicationId),
                    Collections.singletonList(masterServerUUID),
                    numberOfWebsocketMessages -> {
                        // Must run before the message is sent, since the answer is looked up by
                        // communication id.
                        numberOfRecipients[0] = numberOfWebsocketMessages;
                        backupJobInfosRequests.prepareFor(communicationId, numberOfWebsocketMessages);
                    },
                    (successful, failed) -> backupJobInfosRequests.updateForSentWebsocketMessages(communicationId, successful, failed)
            );
            // Example: the master server is connected to another node, so zero messages are
            // planned, the entry is removed, and null tells the caller this node has no answer.
            if (numberOfRecipients[0] == 0) {
                LOG.debug("Nothing to do ... the BPC master server is not connected to this node");
                backupJobInfosRequests.remove(communicationId);
                return null;
            }
            backupJobInfosRequests.await(communicationId);
            answers = backupJobInfosRequests.getAndRemove(communicationId);
        } catch (Exception ex) {
            backupJobInfosRequests.remove(communicationId);
            throw new OpenSearchException(ex);
        }
        // An empty list after the wait means the request was sent but no answer arrived, which is
        // reported as an error rather than as null.
        if (answers.isEmpty()) {
            throw new OpenSearchException("The BPC master server '" + masterServerUUID + "' is connected to the node '"
                    + nodesInfo.getLocalNodeName() + "', but its answer to the backup job infos request did not come within 30 seconds.");
        }
        // Only the first answer is returned. With a single master session there is at most one
        // expected.
        return answers.get(0);
    }

    /**
     * Answers are matched to the waiting request by communication id. A null message is ignored.
     */
    public void processReceivedBackupJobInfosResponseWebsocketMessage(BackupJobInfosResponseWebsocketMessage backupJobInfosResponseWebsocketMessage) {
        LOG.debug("processReceivedBackupJobInfosResponseWebsocketMessage backupJobInfosResponseWebsocketMessage=" + backupJobInfosResponseWebsocketMessage);
        if (backupJobInfosResponseWebsocketMessage != null) {
            // The infos are stored for the waiting request under the communication id that the
            // server echoes.
            backupJobInfosRequests.handleReceivedDTO(
                    backupJobInfosResponseWebsocketMessage.getCommunicationId(),
                    backupJobInfosResponseWebsocketMessage.getBackupJobInfos()
            );
        }
    }

    /**
     * Registry of pending stats queries. Each query follows a strict call order: prepareFor,
     * updateForSentWebsocketMessages, await, then getAndRemove, or remove on failure. Every method
     * except prepareFor and remove assumes the entry exists.
     */
    private static class ReplicationJobStatsRequests {

        private final Map<String, ReplicationJobStatsRequest> entries;


        public ReplicationJobStatsRequests() {
            // Answers arrive on the websocket handler threads.
            this.entries = new ConcurrentHashMap<>();
        }

        public void prepareFor(String communicationId, int numberOfExpectedWebsocketMessages) {
            LOG.debug(getClass().getSimpleName() + ".prepareFor communicationId=" + communicationId + ", numberOfExpectedWebsocketMessages=" + numberOfExpectedWebsocketMessages);
            // put replaces any entry already stored under the same id, so reusing a communication
            // id while a query waits would cut off the first waiter's answers.
            entries.put(communicationId, new ReplicationJobStatsRequest(numberOfExpectedWebsocketMessages));
        }

        public void updateForSentWebsocketMessages(String communicationId, int successful, int failed) {
            LOG.debug(getClass().getSimpleName() + ".updateForSentWebsocketMessages communicationId=" + communicationId + ", successful=" + successful + ", failed=" + failed);
            // The entry is looked up without a null check, so prepareFor must have run for this
            // id.
            entries.get(communicationId).updateForSentWebsocketMessages(successful, failed);
        }

        public void handleReceivedReplicationJobStats(String communicationId, ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobsWithRuntimeStatsFromServer) {
            LOG.debug(getClass().getSimpleName() + ".handleReceivedReplicationJobsStats communicationId=" + communicationId + ", replicationJobsWithRuntimeStatsFromServer=" + replicationJobsWithRuntimeStatsFromServer);
            // An answer arriving after the wait ended finds its entry already removed.
            ReplicationJobStatsRequest replicationJobStatsRequest = entries.get(communicationId);
            if (replicationJobStatsRequest != null) {
                replicationJobStatsRequest.handleReceivedReplicationJobStats(replicationJobsWithRuntimeStatsFromServer);
            }
        }

        public void await(String communicationId) throws InterruptedException {
            LOG.debug(getClass().getSimpleName() + ".await communicationId=" + communicationId);
            // The entry is looked up without a null check, so prepareFor must have run for this
            // id.
            entries.get(communicationId).await();
        }

        public ReplicationJobsWithRuntimeStatsFromAllServersDTO getAndRemove(String communicationId) {
            LOG.debug(getClass().getSimpleName() + ".getAndRemove communicationId=" + communicationId);
            // The entry is taken out of the map before the result is read, so later answers for
            // this id are ignored.
            ReplicationJobStatsRequest replicationJobStatsRequest = entries.remove(communicationId);
            return replicationJobStatsRequest.getReplicationJobStatsFromServers();
        }

        public void remove(String communicationId) {
            LOG.debug(getClass().getSimpleName() + ".remove communicationId=" + communicationId);
            entries.remove(communicationId);
        }
    }

    /**
     * One pending stats query: a latch sized to the number of expected answers and the collected
     * answers. A count of zero makes await return at once, and a negative count makes the latch
     * constructor throw IllegalArgumentException.
     */
    private static class ReplicationJobStatsRequest {

        private final CountDownLatch websocketMessagesCountDownLatch;
        private final ReplicationJobsWithRuntimeStatsFromAllServersDTO replicationJobStatsFromServers;

        public ReplicationJobStatsRequest(int numberOfExpectedWebsocketMessages) {
            LOG.debug(getClass().getSimpleName() + " numberOfExpectedWebsocketMessages=" + numberOfExpectedWebsocketMessages);
            this.websocketMessagesCountDownLatch = new CountDownLatch(numberOfExpectedWebsocketMessages);
            this.replicationJobStatsFromServers = new ReplicationJobsWithRuntimeStatsFromAllServersDTO();
        }

        /**
         * Only failed sends count down, because no answer will come for them. Successful sends
         * wait for their answer to count down in handleReceivedReplicationJobStats.
         */
        public void updateForSentWebsocketMessages(int successful, int failed) {
            LOG.debug(getClass().getSimpleName() + ".updateForSentWebsocketMessages successful=" + successful + ", failed=" + failed);
            for (int i = 0; i < failed; i++) {
                this.websocketMessagesCountDownLatch.countDown();
            }
        }

        public void handleReceivedReplicationJobStats(ReplicationJobsWithRuntimeStatsFromServerDTO replicationJobsWithRuntimeStatsFromServer) {
            LOG.debug(getClass().getSimpleName() + ".handleReceivedReplicationJobsStats replicationJobsWithRuntimeStatsFromServer=" + replicationJobsWithRuntimeStatsFromServer);
            // The answer is added before the countdown. Actions before countDown happen-before a
            // successful return from await, so the waiter sees this answer once the latch reaches
            // zero.
            this.replicationJobStatsFromServers.add(replicationJobsWithRuntimeStatsFromServer);
            this.websocketMessagesCountDownLatch.countDown();
        }

        public void await() throws InterruptedException {
            LOG.debug(getClass().getSimpleName() + ".await");
            // The boolean result of the timed await is not checked. After 30 seconds the wait ends
            // even if answers are missing, and the caller then reads whatever has been collected
            // so far.
            this.websocketMessagesCountDownLatch.await(30, TimeUnit.SECONDS);
        }

        public ReplicationJobsWithRuntimeStatsFromAllServersDTO getReplicationJobStatsFromServers() {
            LOG.debug(getClass().getSimpleName() + ".getReplicationJobStatsFromServers");
            return this.replicationJobStatsFromServers;
        }
    }

}
