package de.solnotor.bpc.opensearch.plugin.dto;

import org.opensearch.core.common.io.stream.Writeable;
import org.opensearch.core.xcontent.ToXContentObject;

/**
 * A model or data object of the plugin: sent between nodes as a stream and rendered as JSON.
 */
public interface OpenSearchPluginDTO extends Writeable, ToXContentObject {
}
