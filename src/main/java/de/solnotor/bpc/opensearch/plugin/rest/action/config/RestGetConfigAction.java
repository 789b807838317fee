/*
 * Serves GET /_bpc/config with a ConfigDTO that combines the configured websocket port with the
 * plugin name and version from the plugin-descriptor.properties classpath resource. The settings
 * are captured once at construction. The descriptor is read again inside the returned consumer on
 * every request, and try-with-resources closes the stream before the DTO is sent.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.config;

import de.solnotor.bpc.opensearch.plugin.BpcPlugin;
import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.ConfigDTO;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.common.settings.Settings;
import org.opensearch.rest.RestRequest;

public class RestGetConfigAction extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(RestGetConfigAction.class, "os-bpc-plugin");

    /**
     * Node settings supplied at construction; only the websocket port key is read from them.
     */
    private final Settings settings;

    public RestGetConfigAction(Settings settings) {
        this.settings = settings;
    }


    @Override
    public List<Route> routes() {
        return List.of(
                new Route(RestRequest.Method.GET, "/_bpc/config")
        );
    }


    @Override
    public String getName() {
        return "get_config_action";
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager) throws IOException {
        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        return channel -> {
           Properties props = new Properties();
           try (InputStream in = this.getClass().getResourceAsStream("/plugin-descriptor.properties")) {
               props.load(in);
           }

            // The port comes from os-bpc-plugin.websocket.port, with
            // BpcPlugin.DEFAULT_WEBSOCKET_PORT passed as the fallback. Name and version are cast
            // from the descriptor entries, so a missing key puts null into the DTO.
            ConfigDTO config = new ConfigDTO(
                    BpcPlugin.getSettingsValueAsInt(settings, "os-bpc-plugin.websocket.port", BpcPlugin.DEFAULT_WEBSOCKET_PORT),
                    (String) props.get("name"), (String) props.get("version"));

           sendDTO(channel, config);
        };
    }
}
