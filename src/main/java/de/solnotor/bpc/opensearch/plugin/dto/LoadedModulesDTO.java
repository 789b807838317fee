/*
 * Holds the ordered list of module names a server reports, which cannot be changed after
 * construction. It is built from a raw JSON array or from a stream and renders itself as a bare
 * JSON array. Two instances are equal when their lists hold the same names in the same order.
 */
package de.solnotor.bpc.opensearch.plugin.dto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.opensearch.core.common.Strings;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.MediaTypeRegistry;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;

/**
 * The names of the modules a server has loaded. In JSON it is an array, not an object.
 */
public class LoadedModulesDTO implements OpenSearchPluginDTO {

    private final List<String> modules;

    /**
     * Each element of the JSON array becomes a module name; null elements are rejected.
     */
    public LoadedModulesDTO(List<?> modules) {
        Objects.requireNonNull(modules, "'modules' must not be null");
        List<String> names = new ArrayList<>();
        for (Object module : modules) {
            if (module == null) {
                throw new IllegalArgumentException("A module name must not be null.");
            }
            // Non-string elements are converted with toString, so the number 3 becomes the name
            // "3".
            names.add(module.toString());
        }
        // The list is wrapped as unmodifiable so it cannot be changed through this object; the
        // stream constructor wraps its list the same way.
        this.modules = Collections.unmodifiableList(names);
    }

    public LoadedModulesDTO(StreamInput in) throws IOException {
        this.modules = Collections.unmodifiableList(in.readStringList());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeStringCollection(modules);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // Starts an unnamed array, which ConnectedServerDTO places under its serverLoadedModules
        // key.
        builder.startArray();
        for (String module : modules) {
            builder.value(module);
        }
        builder.endArray();
        return builder;
    }

    public boolean isEmpty() {
        return modules.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The comparison is order-sensitive: [a, b] and [b, a] are not equal. hashCode is taken
        // from the same list, so it agrees with equals.
        return modules.equals(((LoadedModulesDTO) o).modules);
    }

    @Override
    public int hashCode() {
        return modules.hashCode();
    }

    @Override
    public String toString() {
        return Strings.toString(MediaTypeRegistry.JSON, this);
    }
}
