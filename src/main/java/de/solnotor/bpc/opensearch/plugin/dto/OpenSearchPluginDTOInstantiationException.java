/*
 * Checked exception for a DTO that could not be created from a map.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

public class OpenSearchPluginDTOInstantiationException extends Exception {

    public OpenSearchPluginDTOInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}
