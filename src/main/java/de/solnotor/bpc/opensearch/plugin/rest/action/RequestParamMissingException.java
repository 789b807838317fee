/*
 * Checked exception whose message names the missing parameter; the base handler answers it with
 * 400.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action;

public class RequestParamMissingException extends Exception {

    public RequestParamMissingException(String paramName) {
        super("Request parameter '" + paramName + "' is missing.");
    }

}
