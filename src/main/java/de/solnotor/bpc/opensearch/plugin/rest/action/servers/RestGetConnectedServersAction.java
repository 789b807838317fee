/*
 * Serves GET /_bpc/servers by turning every connection the manager currently holds into a
 * ConnectedServerDTO and sending them together in one ConnectedServersDTO. No filtering is
 * applied, so the master appears alongside the others. With no connections, an empty list is sent
 * rather than a not-found response.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.servers;

import de.solnotor.bpc.opensearch.plugin.BpcConnection;
import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServerDTO;
import de.solnotor.bpc.opensearch.plugin.dto.ConnectedServersDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;

public class RestGetConnectedServersAction extends BaseBpcPluginRestHandler {


    private static final Logger LOG = Loggers.getLogger(RestGetConnectedServersAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_bpc/servers")
        );
    }


    @Override
    public String getName() {
        return "get_connected_servers_action";
    }


    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        // Connections are gathered inside the consumer, so the listing reflects the connection set
        // when the channel is handled.
        return channel -> {

            List<ConnectedServerDTO> servers = new ArrayList<>();
            // Entries follow whatever order getAll iterates in; nothing here sorts them.
            for (BpcConnection bpcConnection : manager.getConnections().getAll()) {
                servers.add(new ConnectedServerDTO(
                        bpcConnection.getConnectedNode(), bpcConnection.getWebsocketId(), bpcConnection.getServerStateInfo(), bpcConnection.getServerLoadedModules()
                ));
            }

            ConnectedServersDTO connectedServers = new ConnectedServersDTO(servers);

            sendDTO(channel, connectedServers);
        };
    }
}
