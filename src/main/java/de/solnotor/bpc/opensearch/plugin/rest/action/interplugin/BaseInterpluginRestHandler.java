/*
 * Receives a message from another node as a JSON body plus a mandatory "fromNode" query parameter,
 * and turns the body into a DTO. The DTO type is the one the concrete subclass gives as its type
 * argument, and it is built through OpenSearchPluginDTOCreator. Reading the parameter and body and
 * building the DTO all happen eagerly in prepareRequest, so a missing parameter, a missing body or
 * a failed instantiation throws before any response is written. Only the returned channel consumer
 * hands the DTO to the subclass's processReceivedDTO and then replies OK.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action.interplugin;

import de.solnotor.bpc.opensearch.plugin.Manager;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTOCreator;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTOInstantiationException;
import de.solnotor.bpc.opensearch.plugin.rest.action.BaseBpcPluginRestHandler;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestBodyMissingException;
import de.solnotor.bpc.opensearch.plugin.rest.action.RequestParamMissingException;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.opensearch.client.node.NodeClient;
import org.opensearch.common.logging.Loggers;
import org.opensearch.rest.RestRequest;

public abstract class BaseInterpluginRestHandler<T extends OpenSearchPluginDTO> extends BaseBpcPluginRestHandler {

    private static final Logger LOG = Loggers.getLogger(BaseInterpluginRestHandler.class, "os-bpc-plugin");

    /**
     * Runs inside the channel consumer just before sendOK, so an exception thrown here means no OK
     * response is sent.
     */
    public abstract void processReceivedDTO(String sendFromOpenSearchNode, T dto, Manager manager);

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient nodeClient, Manager manager)
            throws IOException, RequestParamMissingException, RequestBodyMissingException, OpenSearchPluginDTOInstantiationException {

        LOG.debug("prepareRequest request=" + request + ", nodeClient=" + nodeClient + ", manager=" + manager);

        String sendFromOpenSearchNode = getMandatoryQueryParamAsString(request, "fromNode");

        Map<String, Object> msgBodyMap = getMandatoryJsonBodyAsMap(request);

        // the DTO class is the type argument given by the concrete subclass
        Class<? extends OpenSearchPluginDTO> dtoClass = (Class<? extends OpenSearchPluginDTO>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // This lookup works only if the runtime class directly extends this class with a concrete
        // DTO type, as every handler shown does. An extra subclass level would make
        // getGenericSuperclass return a type that is not a ParameterizedType, and the cast would
        // fail.
        T dto = (T) OpenSearchPluginDTOCreator.newInstance(dtoClass, msgBodyMap);

        // The consumer captures the already built DTO, the sender and the manager, so processing
        // is deferred until the channel is supplied.
        return channel -> {
            processReceivedDTO(sendFromOpenSearchNode, dto, manager);
            sendOK(channel);
        };
    }
}
