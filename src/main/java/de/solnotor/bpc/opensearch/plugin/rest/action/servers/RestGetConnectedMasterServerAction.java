/*
 * Serves GET /_bpc/servers/master. For each request it reads the manager's master server info,
 * finds the live connection with that server UUID, and replies with a ConnectedServerDTO built
 * from that connection's node, websocket id, state info and loaded modules. Either lookup can come
 * back null, and each case gets its own not-found message. All lookups run inside the returned
 * consumer, so the reply reflects manager state when the channel is handled, not when the request
 * was prepared.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.servers;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;
import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.MasterServerInfo;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;

public class RestGetConnectedMasterServerAction extends BaseBpcPluginRestHandler {


    private static final Logger LOG = Loggers.getLogger(RestGetConnectedMasterServerAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_bpc/servers/master")
        );
    }


    @Override
    public String getName() {
        return "get_master_server_action";
    }


    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        return channel -> {
            MasterServerInfo masterServerInfo = manager.getMasterServerInfo();

            if (masterServerInfo == null) {
                sendNotFound(channel, "No master server found");
            } else {

                // A master can be recorded while its connection is absent from the connection set,
                // so this second null check is needed apart from the one above; the message names
                // the UUID that failed to resolve.
                BpcConnection connection = manager.getConnections().getConnectionByServerUUID(masterServerInfo.getServerUUID());

                if (connection == null) {
                    sendNotFound(channel, "Failed to get the master server connection with the UUID: " + masterServerInfo.getServerUUID());
                } else {

                    // Same four fields, in the same order, as each entry of the connected-servers
                    // listing, so both endpoints describe a server the same way.
                    ConnectedServerDTO connectedMasterServer = new ConnectedServerDTO(
                            connection.getConnectedNode(), connection.getWebsocketId(), connection.getServerStateInfo(), connection.getServerLoadedModules()
                    );

                    sendDTO(channel, connectedMasterServer);
                }
            }

        };
    }
}
