package de.solnotor.bpc.opensearch.plugin;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.action.admin.cluster.node.info.NodeInfo;
import org.opensearch.action.admin.cluster.node.info.NodesInfoRequest;
import org.opensearch.action.admin.cluster.node.info.NodesInfoResponse;
import org.opensearch.client.Client;
import org.opensearch.client.ClusterAdminClient;
import org.opensearch.cluster.node.DiscoveryNode;
import org.opensearch.cluster.node.DiscoveryNodes;
import org.opensearch.cluster.service.ClusterService;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;

/**
 * Resolves the local node and asks the cluster for the elected master. Master checks are
 * asynchronous: the runnables run later in the response listener, so the calling method may return
 * before either runnable runs.
 */
public class NodesInfo {
  private static final Logger LOG = Loggers.getLogger(NodesInfo.class, "os-bpc-plugin");

  private final Client client;
  private final ClusterService clusterService;
  /**
   * Cached after the first successful lookup. While the local node is unavailable it stays null,
   * so each call retries the lookup.
   */
  private String _thisNodeName;

  /**
   * Create a new, fully initialized instance.
   * @param client The client instance.
   * @param clusterService The cluster service instance.
   */
  public NodesInfo(Client client, ClusterService clusterService) {
    LOG.debug("NodesInfo client=" + client + ", clusterService=" + clusterService);
    this.client = client;
    this.clusterService = clusterService;
    this._thisNodeName = null;
  }

  /**
   * Return the name of the current server node.
   */
  public String getLocalNodeName() throws NullPointerException {
    // A NullPointerException from the lookup is swallowed here so that the single check below
    // reports it with a clear message.
    if (this._thisNodeName == null) {
      try {
        this._thisNodeName = this.clusterService.localNode().getName();
      } catch (NullPointerException e) {
        // ignored, the name stays null and is handled by the check below
      }
    }
    if (this._thisNodeName == null) {
      throw new NullPointerException("Failed to get the name of the local node.");
    }
    return this._thisNodeName;
  }

  /**
   * This method will check if the given node entry is the current node.
   * @param nodeInfo The node info entry. (Could be null.)
   * @return TRUE, if the current node does exist and equals the given node entry, FALSE, otherwise.
   */
  public boolean isLocalNode(NodeInfo nodeInfo) {
    if (nodeInfo == null) {
      return false;
    }
    // Nodes are compared by name, not by id. Throws NullPointerException when the local node name
    // cannot be resolved.
    return nodeInfo.getNode().getName().equals(getLocalNodeName());
  }

  /**
   * Returns a list of all known node entries except the current local node.
   */
  public List<DiscoveryNode> getAllOtherNodes() {
    List<DiscoveryNode> result = new ArrayList<>();
    DiscoveryNode localNode = this.clusterService.localNode();
    DiscoveryNodes discoveryNodes = this.clusterService.state().nodes();
    for (DiscoveryNode discoveryNode : discoveryNodes) {
      // Compares ids, so only this exact node is left out of the result.
      if (!discoveryNode.getId().equals(localNode.getId())) {
        result.add(discoveryNode);
      }
    }
    return result;
  }

  public void ifThisNodeIsTheMasterNode(NodeRunnable ifMasterRunnable) {
    ifNodeIsTheMasterNodeOrElse(getLocalNodeName(), ifMasterRunnable, null);
  }

  public void ifThisNodeIsTheMasterNodeOrElse(NodeRunnable ifMasterRunnable, NodeRunnable orElseRunnable) {
    ifNodeIsTheMasterNodeOrElse(getLocalNodeName(), ifMasterRunnable, orElseRunnable);
  }

  public void ifNodeIsTheMasterNode(String nodeName, NodeRunnable ifMasterRunnable) {
    ifNodeIsTheMasterNodeOrElse(nodeName, ifMasterRunnable, null);
  }

  /**
   * This method will check if the node with the given name is the master node.
   * The given "ifMasterRunnable" will be invoked, if the node is the master node.
   * Otherwise, the "orElseRunnable" is invoked.
   * @param nodeName The name of the node that should be checked.
   * @param ifMasterRunnable The runnable will be invoked when the node with the given name is the master node.
   * @param orElseRunnable If the given name was not the master node, this runnable will be invoked.
   */
  public void ifNodeIsTheMasterNodeOrElse(String nodeName, NodeRunnable ifMasterRunnable, NodeRunnable orElseRunnable) {
    ClusterAdminClient clusterAdminClient = client.admin().cluster();
    // "_master" limits the request to the elected master node. clear() drops all metric sections,
    // so the response carries only node identities.
    NodesInfoRequest nodesInfoRequest = (new NodesInfoRequest(new String[]{"_master"})).clear();
    clusterAdminClient.nodesInfo(nodesInfoRequest, new ActionListener<>() {
      @Override
      public void onResponse(NodesInfoResponse nodeInfos) {
        // ifMasterRunnable is called without a null check, so callers must pass one.
        // orElseRunnable may be null.
        if (isThisNodeTheMasterNode(nodeName, nodeInfos)) {
          ifMasterRunnable.run();
        } else if (orElseRunnable != null) {
          orElseRunnable.run();
        }
      }

      @Override
      public void onFailure(Exception ex) {
        // On failure neither runnable runs; the failure is only logged.
        LOG.error("Failed to check if the current node is the master node.", ex);
      }
    });
  }

  /**
   * This method will check if the node with the given name is the master node.
   * @param nodeName The name of the node that should be checked.
   * @param nodeInfos The node information/log.
   * @return TRUE, if the node with the given name is the master node, FALSE, otherwise.
   */
  private boolean isThisNodeTheMasterNode(String nodeName, NodesInfoResponse nodeInfos) {
    // Because the request targeted "_master", any matching entry is the master. An empty response
    // yields false.
    for (NodeInfo node : nodeInfos.getNodes()) {
      final String masterNodeName = node.getNode().getName();
      if (nodeName.equals(masterNodeName)) {
        LOG.debug("isThisNodeTheMasterNode nodeName=" + nodeName + " : YES");
        return true;
      }
    }
    LOG.debug("isThisNodeTheMasterNode nodeName=" + nodeName + " : NO");
    return false;
  }

  /* #### public function interfaces #### */

  /**
   * Callback that is invoked depending on the result of the master node check.
   */
  @FunctionalInterface
  public interface NodeRunnable {
    void run();
  }
}
