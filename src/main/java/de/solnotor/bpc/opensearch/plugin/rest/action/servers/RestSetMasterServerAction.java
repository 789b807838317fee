/*
 * Serves POST /_bpc/servers/master, which asks the manager to make the server named by the
 * mandatory serverUUID query parameter the master. The parameter is read while the request is
 * prepared, so a missing value raises RequestParamMissingException before any consumer exists. The
 * state checks and the switch run later inside the consumer. The reply to a real switch is sent
 * from an ActionListener once the manager reports back.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.servers;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.MasterServerInfo;
import de.solnotor.bpc.opensearch.plugin.dto.ServerStateInfoDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestParamMissingException;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.action.ActionListener;
import org.opensearch.rest.RestRequest;

public class RestSetMasterServerAction extends BaseBpcPluginRestHandler {


    private static final Logger LOG = Loggers.getLogger(RestSetMasterServerAction.class, "os-bpc-plugin");

    @Override
    public List<Route> routes() {
        return List.of(
                // /_bpc/servers/master?serverUUID=myServerUUID
                new Route(RestRequest.Method.POST, "/_bpc/servers/master")
        );
    }


    @Override
    public String getName() {
        return "set_master_server_action";
    }


    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException, RequestParamMissingException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        final String serverUUID = getMandatoryQueryParamAsString(request, "serverUUID");

        LOG.debug("serverUUID=" + serverUUID);

        return channel -> {

            // Check order matters: an unknown UUID gives not found, maintenance mode gives bad
            // request, and only then is master status checked. For example, a server that is both
            // in maintenance and already master gets the bad-request reply. An already-master
            // server is answered OK without calling the manager.
            ServerStateInfoDTO serverStateInfo = manager.getConnections().getServerStateInfoByServerUUID(serverUUID);

            if (serverStateInfo == null) {
                sendNotFound(channel, "Did not found a server with the UUID '" + serverUUID + "'.");
            } else if (serverStateInfo.isMaintenanceModeEnabled()) {
                sendBadRequest(channel, "The server with the UUID '" + serverUUID + "' is in maintenance and cannot be set as master server.");
            } else if (serverStateInfo.isMasterServer()) {
                sendOK(channel, "The server with the UUID '" + serverUUID + "' is already the master server.");
            } else {

                // The consumer returns before this finishes; the channel is answered only by one
                // of the callbacks. onResponse ignores the returned MasterServerInfo and sends a
                // plain OK, and onFailure passes the exception to sendError.
                manager.setAsMasterServer(serverUUID, new ActionListener<MasterServerInfo>() {
                    @Override
                    public void onResponse(MasterServerInfo masterServerInfo) {
                        sendOK(channel);
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        sendError(channel, ex);
                    }
                });
            }
        };
    }


}
