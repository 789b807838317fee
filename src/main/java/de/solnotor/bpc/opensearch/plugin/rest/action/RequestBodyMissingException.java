/*
 * Checked exception for a missing, empty or invalid body, answered with 400.
 */
package de.solnotor.bpc.opensearch.plugin.rest.action;

public class RequestBodyMissingException extends Exception {

    public RequestBodyMissingException(String message) {
        super(message);
    }

}
