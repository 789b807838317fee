/*
 * Loads the classpath resource plugin-descriptor.properties once, at construction, and returns its
 * raw entries by key.
 */
package de.solnotor.bpc.opensearch.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PluginDescriptorProps {
  private final Properties props = new Properties();

  public PluginDescriptorProps() throws IOException {
    try (InputStream in = PluginDescriptorProps.class.getResourceAsStream("/plugin-descriptor.properties")) {
      props.load(in);
    }
  }

  /**
   * Returns null for a key the file lacks; present values are the strings read from the file.
   */
  public Object get(String key) {
    return props.get(key);
  }
}
