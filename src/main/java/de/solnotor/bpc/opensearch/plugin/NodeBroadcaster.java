/*
 * Sends one request body by HTTP POST to the HTTP endpoint of every node in the cluster, or of
 * every node but the local one, and gathers the per-node outcomes into a NodeBroadcasterResponse.
 * Each public post method builds a node filter and a URI creator, turns its input into a string
 * body, and hands them to postToNodes. postToNodes asks the cluster for node info with the HTTP
 * metric through getAllNodes. It then sends one asynchronous POST per kept node through
 * postJsonMessage and answers the caller's listener once every post has finished. The shared
 * Apache async client is built by doStart and released by doStop, so doStart must run before any
 * post.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;
import de.solnotor.bpc.opensearch.plugin.utils.StringUtil;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessage;
import de.solnotor.bpc.opensearch.plugin.websocket.WebsocketMessageException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.logging.log4j.Logger;
import org.opensearch.action.ActionListener;
import org.opensearch.action.admin.cluster.node.info.NodeInfo;
import org.opensearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.opensearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.opensearch.client.Client;
import org.opensearch.client.ClusterAdminClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.Settings;
import org.opensearch.http.HttpInfo;

/**
 * Helper class to send/post messages to all or all other nodes.
 */
public class NodeBroadcaster {

    private static final Logger LOG = Loggers.getLogger(NodeBroadcaster.class, "os-bpc-plugin");

    private final Client client;
    private final Settings settings;
    private final NodesInfo nodesInfo;
    /**
     * Null until doStart and again after doStop; postJsonMessage uses it without a null check, so
     * posts only work between those two calls.
     */
    private CloseableHttpAsyncClient httpAsyncClient;

    public NodeBroadcaster(Client client, Settings settings, NodesInfo nodesInfo){
        LOG.debug("NodeBroadcaster client=" + client + ", settings=" + settings + ", nodesInfo=" + nodesInfo);

        this.client = client;
        this.settings = settings;
        this.nodesInfo = nodesInfo;
    }

    public void doStart(){
        LOG.debug("doStart");

        // A second doStart while the client exists does nothing, so the client is built and
        // started at most once per start/stop cycle.
        if (httpAsyncClient == null){
            httpAsyncClient = createHttpAsyncClient();
            httpAsyncClient.start();
        }
    }

    public void doStop(){
        LOG.debug("doStop");

        if (httpAsyncClient != null){
            try{
                httpAsyncClient.close();
            }catch(Exception e){
                // silently ignore this situation
            }finally{
                // Cleared even when close throws, so a later doStart builds a fresh client instead
                // of keeping the old one.
                httpAsyncClient = null;
            }
        }
    }

    /**
     * Creates an URI builder of the given OpenSearch node and the given path/endpoint
     * @param nodeInfo The {@link NodeInfo} of the OpenSearch node to use the address/port
     * @param path The path or endpoint of the OpenSearch request to process
     * @return The created {@link URIBuilder} instance configured with protocol, host, port and path.
     */
    private URIBuilder getURIBuilderForOpenSearchEndpoint(NodeInfo nodeInfo, String path){
        // Host and port come from the node's published HTTP address, which is only filled in
        // because getAllNodes asks for the HTTP metric. The scheme follows the plugin-wide HTTPS
        // setting, so every node is reached with the same scheme.
        return new URIBuilder()
                .setScheme(BpcPlugin.getInstance().isSecurityPluginHttpsEnabled() ? "https" : "http")
                .setHost(nodeInfo.getInfo(HttpInfo.class).getAddress().publishAddress().getAddress())
                .setPort(nodeInfo.getInfo(HttpInfo.class).getAddress().publishAddress().getPort())
                .setPath(path);
    }

    /**
     * Broadcasts a websocket message to every node, the local one included, and adds the query
     * parameters fromNode, websocketId and serverUUID to each node's URI.
     */
    public void postWebsocketMessageToAllNodes(String websocketId,
                                               String serverUUID,
                                               String endpoint,
                                               WebsocketMessage websocketMessage,
                                               ActionListener<NodeBroadcasterResponse> afterExecution){

        LOG.debug("postWebsocketMessageToAllNodes websocketId=" + websocketId + ", serverUUID=" + serverUUID + ", endpoint=" + endpoint + ", websocketMessage=" + websocketMessage + ", afterExecution=" + afterExecution);

        // Read once here and captured by the lambda below, so every URI carries the same sender
        // name.
        String thisNodeName = nodesInfo.getLocalNodeName();

        // Keeps every node, including this one.
        NodeFilter allNodesFilter = (nodeInfo) -> {
            return true;
        };

        URICreator uriCreator = (nodeInfo) -> {
            URIBuilder uriBuilder = getURIBuilderForOpenSearchEndpoint(nodeInfo, endpoint);
            uriBuilder.setParameter("fromNode", thisNodeName);
            uriBuilder.setParameter("websocketId", websocketId);
            uriBuilder.setParameter("serverUUID", serverUUID);
            return uriBuilder.build();
        };

        String websocketMessageContentToSend = null;

        // If the message cannot be rendered as a string, the listener gets a failure and no node
        // is looked up or contacted. The string is posted as the body with a JSON content type,
        // whatever its format.
        try{
            websocketMessageContentToSend = websocketMessage.getMessageToSend();
        }catch(WebsocketMessageException ex){
            afterExecution.onFailure(new Exception("Failed to get the message to send as string from the websocket message.", ex));
            return;
        }

        postToNodes(allNodesFilter, uriCreator, endpoint, websocketMessageContentToSend, afterExecution);
    }

    /**
     * Serializes the DTO to JSON and posts it to every node, this one included, adding only the
     * fromNode parameter.
     */
    public void postToAllNodes(String endpoint, OpenSearchPluginDTO dto, ActionListener<NodeBroadcasterResponse> afterExecution){

        LOG.debug("postToAllNodes endpoint=" + endpoint + ", dto=..., afterExecution=" + afterExecution);

        String thisNodeName = nodesInfo.getLocalNodeName();

        NodeFilter allNodesFilter = (nodeInfo) -> {
            return true;
        };

        URICreator uriCreator = (nodeInfo) -> {
            URIBuilder uriBuilder = getURIBuilderForOpenSearchEndpoint(nodeInfo, endpoint);
            uriBuilder.setParameter("fromNode", thisNodeName);
            return uriBuilder.build();
        };

        String jsonMsg;

        // A serialization error fails the listener before any node lookup or request happens.
        try{
            jsonMsg = JsonUtil.asJsonString(dto);
        }catch(IOException ex){
            afterExecution.onFailure(new Exception("Failed to convert the given DTO to a JSON string.", ex));
            return;
        }

        postToNodes(allNodesFilter, uriCreator, endpoint, jsonMsg, afterExecution);
    }

    /**
     * Works like postToAllNodes but leaves out the node whose name equals the local node name.
     */
    public void postToAllOtherNodes(String endpoint, OpenSearchPluginDTO dto, ActionListener<NodeBroadcasterResponse> afterExecution){

        LOG.debug("postToAllOtherNodes endpoint=" + endpoint + ", dto=..., afterExecution=" + afterExecution);

        // ensure to skip this current node
        String thisNodeName = nodesInfo.getLocalNodeName();

        NodeFilter allOtherNodesFilter = (nodeInfo) -> {
            String nodeName = nodeInfo.getNode().getName();
            // Nodes are matched by name, not by node id, so any node reporting the local name is
            // skipped.
            return (!nodeName.equals(thisNodeName));
        };

        URICreator uriCreator = (nodeInfo) -> {
            URIBuilder uriBuilder = getURIBuilderForOpenSearchEndpoint(nodeInfo, endpoint);
            uriBuilder.setParameter("fromNode", thisNodeName);
            return uriBuilder.build();
        };

        String jsonMsg;

        try{
            jsonMsg = JsonUtil.asJsonString(dto);
        }catch(IOException ex){
            afterExecution.onFailure(new Exception("Failed to convert the given DTO to a JSON string.", ex));
            return;
        }

        postToNodes(allOtherNodesFilter, uriCreator, endpoint, jsonMsg, afterExecution);
    }

    /**
     * Fetches the filtered nodes, posts jsonMsg to each, and reports a single
     * NodeBroadcasterResponse. Per-node HTTP failures do not fail the listener: they are stored as
     * errors and the listener still gets onResponse, so callers must check hasErrors. onFailure is
     * used only when the node lookup fails or building a URI throws.
     */
    private void postToNodes(NodeFilter nodeFilter,
                             URICreator uriCreator,
                             String endpoint,
                             String jsonMsg,
                             ActionListener<NodeBroadcasterResponse> afterExecution){

        LOG.info("postToNodes nodeFilter=..., uriCreator=..., endpoint=" + endpoint + ", jsonMsg=..., afterExecution=" + afterExecution);

        getAllNodes(nodeFilter, new ActionListener<>() {
            @Override
            public void onResponse(List<NodeInfo> filteredNodes) {

                // create NodeBroadcasterResponse instance to aggregate all received http responses from all (filtered) nodes
                NodeBroadcasterResponse nodeBroadcasterResponse = new NodeBroadcasterResponse(endpoint);

                // With no matching nodes, for example postToAllOtherNodes on a single-node
                // cluster, the listener gets an empty response at once, and its hasEntries is
                // false.
                if (filteredNodes.isEmpty()){
                    afterExecution.onResponse(nodeBroadcasterResponse);
                }else{
                    try{
                        // Counts the posts still open; the last one to complete or fail responds once to the afterExecution listener, so this network thread does not wait.
                        AtomicInteger openHttpCalls = new AtomicInteger(filteredNodes.size());

                        // iterate over all nodes to post the message to all of them
                        for (NodeInfo node : filteredNodes){
                            // Every path of postJsonMessage's callback ends in exactly one
                            // onResponse or onFailure, so each node counts down once. If
                            // uriCreator throws for a node, the loop stops there and the catch
                            // below reports failure, while posts already sent to earlier nodes
                            // keep running.
                            postJsonMessage(uriCreator.create(node), jsonMsg, new ActionListener<>(){
                                @Override
                                public void onResponse(NodeBroadcasterHttpResponse httpResponse){
                                    nodeBroadcasterResponse.addEntry(node, httpResponse);
                                    // Example with three nodes: the counter starts at 3, and two
                                    // 200 responses bring it to 1. A 500 from the third node then
                                    // lands in onFailure, records an error and brings the counter
                                    // to 0, so the listener receives a response holding two
                                    // responses and one error.
                                    if (openHttpCalls.decrementAndGet() == 0){
                                        afterExecution.onResponse(nodeBroadcasterResponse);
                                    }
                                }

                                @Override
                                public void onFailure(Exception ex){
                                    // Logged here as well as stored, since the listener only sees
                                    // it inside the aggregated response.
                                    LOG.error("HTTP post to node failed: " + node.getNode(), ex);
                                    nodeBroadcasterResponse.addEntry(node, ex);
                                    if (openHttpCalls.decrementAndGet() == 0){
                                        afterExecution.onResponse(nodeBroadcasterResponse);
                                    }
                                }
                            });
                        }
                    }catch(Exception ex){
                        // Covers a URI that cannot be built; the count then never reaches 0.
                        afterExecution.onFailure(new Exception("Something unexpected happened while broadcasting/posting a message to all nodes.", ex));
                    }
                }
            }

            @Override
            public void onFailure(Exception ex){
                afterExecution.onFailure(new Exception("Failed to get all nodes from OpenSearch.", ex));
            }
        });
    }

    /**
     * Resolves the node list asynchronously. A null filter keeps all nodes, and a null node list
     * in the response yields an empty list rather than an error.
     */
    private void getAllNodes(NodeFilter nodeFilter, ActionListener<List<NodeInfo>> afterExecution){

        LOG.debug("getAllNodes nodeFilter=" + nodeFilter + ", afterExecution=" + afterExecution);

        ClusterAdminClient clusterAdminClient = client.admin().cluster();

        // Warning: the http metric is really important in here!
        // If the nodes info request is not configured to include http metric information, then the http property will be always null
        NodesInfoRequest nodesInfoRequest = new NodesInfoRequest(new String[0]).clear().addMetric(NodesInfoRequest.Metric.HTTP.metricName());

        // The request names no node ids, so every node is asked; clear() removes the default
        // metrics before HTTP is added back.
        clusterAdminClient.nodesInfo(nodesInfoRequest, new ActionListener<>(){
            @Override
            public void onResponse(NodesInfoResponse nodesInfoResponse){

                List<NodeInfo> nodesToProcess = new ArrayList<>();

                List<NodeInfo> nodes = nodesInfoResponse.getNodes();

                LOG.debug("getAllNodes ... found number of nodes: " + (nodes == null ? 0 : nodes.size()));

                if (nodes != null){
                    for (NodeInfo node : nodes){
                        if (nodeFilter == null || nodeFilter.canProcess(node)){
                            LOG.debug("getAllNodes ... adding the node to the ones to be processed: " + node.getNode());
                            nodesToProcess.add(node);
                        }else{
                            LOG.debug("getAllNodes ... filtered out (skipping) the node: " + node.getNode());
                        }
                    }
                }

                LOG.debug("getAllNodes ... number of nodes to process: " + nodesToProcess.size());

                afterExecution.onResponse(nodesToProcess);
            }

            @Override
            public void onFailure(Exception ex){
                // Forwarded unchanged; postToNodes wraps it with its own message.
                afterExecution.onFailure(ex);
            }
        });
    }

    /**
     * Sends one POST with the body encoded as UTF-8 JSON and maps every outcome to exactly one
     * listener call. Only status 200 counts as success; any other status, including 201 or 204,
     * becomes a failure that carries the status and the body.
     */
    private void postJsonMessage(URI uri, String jsonMsg, ActionListener<NodeBroadcasterHttpResponse> afterExecution){
        LOG.debug("postJsonMessage uri=" + uri + ", jsonMsg=" + jsonMsg + ", afterExecution=" + afterExecution);

        // create the HTTP Post call in order to send the message to the specified URI/node
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setEntity(new StringEntity(jsonMsg, "UTF-8"));
        httpPost.setHeader("User-Agent", "os-bpc-plugin");
        httpPost.setHeader("Content-Type", "application/json");

        // execute returns at once and the callback runs later on the client's I/O threads, so
        // listener code must not rely on the calling thread.
        httpAsyncClient.execute(httpPost, new FutureCallback<>(){
            @Override
            public void completed(HttpResponse httpResponse){
                // Reading the body can throw IOException; it is caught so the listener still gets
                // an answer.
                try{
                    NodeBroadcasterHttpResponse response = new NodeBroadcasterHttpResponse(httpResponse);

                    if (response.getStatusCode() == 200){
                        // success
                        afterExecution.onResponse(response);
                    }else{
                        afterExecution.onFailure(new Exception("Failed to HTTP POST the message '" + jsonMsg + "' to '" + uri + "'. Received the response code '" + response.getStatusCode() + "' and message '" + response.getContentAsString() + "'."));
                    }
                }catch(Exception ex){
                    afterExecution.onFailure(ex);
                }
            }

            // Connection errors and timeouts arrive here.
            public void failed(Exception ex){
                afterExecution.onFailure(ex);
            }

            // A cancelled request also counts as a failure, so postToNodes' counter still goes
            // down.
            public void cancelled(){
                afterExecution.onFailure(new Exception("HTTP POST of message '" + jsonMsg + "' to '" + uri + "' has been cancelled."));
            }
        });
    }

    /**
     * Builds the shared async client with 30 second timeouts. Only when the security plugin is
     * enabled does it also set up optional basic auth and TLS.
     */
    private CloseableHttpAsyncClient createHttpAsyncClient(){
        final HttpAsyncClientBuilder httpAsyncClientBuilder = HttpAsyncClientBuilder.create();

        // 30 seconds
        int timeoutInSeconds = 30;

        // 30 * 1000 gives 30000 ms, used alike for connecting, for waiting on a pooled connection
        // and for socket inactivity.
        RequestConfig customHttpClientConfig = RequestConfig.custom().
                setConnectTimeout(timeoutInSeconds * 1000).
                setConnectionRequestTimeout(timeoutInSeconds * 1000).
                setSocketTimeout(timeoutInSeconds * 1000).
                build();

        httpAsyncClientBuilder.setDefaultRequestConfig(customHttpClientConfig);

        if (BpcPlugin.getInstance().isSecurityPluginEnabled()){
            // check for username and password variables if basic authentication against OpenSearch endpoints shall be used
            String openSearchBasicAuthUsername = settings.get("os-bpc-plugin.opensearch.basicauth.username", "");
            String openSearchBasicAuthPassword = settings.get("os-bpc-plugin.opensearch.basicauth.password", "");

            // Basic auth is added only when a username is set; an empty password is then passed as
            // it is.
            if (!StringUtil.isNullOrEmpty(openSearchBasicAuthUsername)){
                // http client shall use basic authentication with given credentials
                final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(openSearchBasicAuthUsername, openSearchBasicAuthPassword);
                final CredentialsProvider provider = new BasicCredentialsProvider();
                // AuthScope.ANY lets the credentials answer an auth challenge from any host and
                // port, which covers every node.
                provider.setCredentials(AuthScope.ANY, credentials);

                httpAsyncClientBuilder.setDefaultCredentialsProvider(provider);
            }

            if (BpcPlugin.getInstance().isSecurityPluginHttpsEnabled()){
                // Set the SSL related stuff
                try{
                    // A failure here is only logged; the client is still built and returned.
                    BpcPlugin.getInstance().setSslRelatedStuff(httpAsyncClientBuilder);
                }catch(Exception ex){
                    LOG.error("Failed to set the SSL related stuff.", ex);
                }
            }
        }

        return httpAsyncClientBuilder.build();
    }

    /**
     * Predicate applied to each NodeInfo in getAllNodes; returning true keeps the node.
     */
    @FunctionalInterface
    private interface NodeFilter{
        boolean canProcess(NodeInfo nodeInfo);
    }

    /**
     * Builds a node's target URI; a URISyntaxException from URIBuilder.build propagates out of
     * postToNodes' loop into its catch.
     */
    @FunctionalInterface
    private interface URICreator{
        URI create(NodeInfo nodeInfo)
                throws URISyntaxException;
    }

}
