/*
 * Builds WebSocket endpoints with the plugin's Manager, since that class has no no-argument
 * constructor; other classes use default instantiation.
 */
package de.solnotor.bpc.opensearch.plugin;

import javax.websocket.server.ServerEndpointConfig;

public class WebSocketEndpointConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
        if (WebSocket.class.equals(endpointClass)) {
            return endpointClass.cast(new WebSocket(BpcPlugin.getInstance().getManager()));
        }

        return super.getEndpointInstance(endpointClass);
    }

}
