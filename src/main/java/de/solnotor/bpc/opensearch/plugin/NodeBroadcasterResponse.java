/*
 * Collects the outcome of one broadcast to a given endpoint, keyed by NodeInfo: postToNodes adds
 * each node's outcome either to the responses map or to the errors map. hasEntries is false when
 * neither map has an entry. The adders are package-private, while the getters are public for
 * callers.
 */
package de.solnotor.bpc.opensearch.plugin;

import java.util.HashMap;
import java.util.Map;

import org.opensearch.action.admin.cluster.node.info.NodeInfo;

/**
 * Helper class to aggregate all {@link NodeBroadcasterHttpResponse} instances per successful request or
 * {@link Exception} per failed request.
 */
public class NodeBroadcasterResponse{

    private final String endpoint;
    /**
     * A HashMap keyed by NodeInfo; a second entry for an equal key replaces the first.
     */
    private final Map<NodeInfo, NodeBroadcasterHttpResponse> responses = new HashMap<>();
    private final Map<NodeInfo, Exception> errors = new HashMap<>();

    public NodeBroadcasterResponse(String endpoint){
        this.endpoint = endpoint;
    }

    public boolean hasEntries(){
        return !responses.isEmpty() || !errors.isEmpty();
    }

    public String getEndpoint(){
        return endpoint;
    }

    void addEntry(NodeInfo nodeInfo, NodeBroadcasterHttpResponse httpResponse){
        responses.put(nodeInfo, httpResponse);
    }

    void addEntry(NodeInfo nodeInfo, Exception ex){
        errors.put(nodeInfo, ex);
    }

    boolean hasResponses(){
        return !responses.isEmpty();
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller show up here.
     */
    public Map<NodeInfo, NodeBroadcasterHttpResponse> getResponses(){
        return responses;
    }

    boolean hasErrors(){
        return !errors.isEmpty();
    }

    public Map<NodeInfo, Exception> getErrors(){
        return errors;
    }
}
