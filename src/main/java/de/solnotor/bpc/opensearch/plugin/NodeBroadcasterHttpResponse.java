/*
 * Holds the status code and the fully read body of an HTTP response, so the body can be read again
 * after the response entity has been consumed.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Helper class to contain an HTTP response message.
 */
public class NodeBroadcasterHttpResponse{

    private final int statusCode;
    private final String content;

    public NodeBroadcasterHttpResponse(HttpResponse httpResponse)
            throws IOException{
        this.statusCode = httpResponse.getStatusLine().getStatusCode();
        // Reads the whole entity into a string now, so a read error makes the constructor throw
        // IOException. When the response names no charset, EntityUtils falls back to ISO-8859-1.
        this.content = EntityUtils.toString(httpResponse.getEntity());
    }

    public int getStatusCode(){
        return statusCode;
    }

    public String getContentAsString(){
        return content;
    }

    /**
     * Parses the stored body as JSON anew on each call.
     */
    public Map<String, Object> getContentAsMap()
            throws IOException{
        return JsonUtil.asMap(content);
    }

}
