/*
 * Keeps the registry of change filters, with one ChangesFilter per bracketed index or alias key,
 * and tracks which server UUIDs subscribed to each. The add method registers a UUID and creates
 * the filter on first use. The remove and removeAll methods take a UUID back off and drop a filter
 * once its set is empty, while getFilter and getAll answer lookups. Mutations, lookups and both
 * serializations all synchronize on FILTERS_LOCK.
 */
package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.MapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.StreamOutput;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.core.xcontent.XContentParser;

public class ChangesFilters implements OpenSearchPluginDTO {

    private final static Logger LOGGER = Loggers.getLogger(ChangesFilters.class, "os-bpc-plugin");

    /**
     * Keys come from ChangesFilter.getKey(index), for example "[logs]", so every lookup wraps the
     * name the same way before calling get.
     */
    private final Map<String, ChangesFilter> filters;

    public ChangesFilters() {
        this.filters = new HashMap<>();
    }

    /**
     * Indexes each parsed entry by its key; if two entries share an index, the one put later
     * replaces the earlier.
     */
    public ChangesFilters(Map<String, Object> changesFiltersMap) {
        this();

        checkForWellKnownKeys(changesFiltersMap);

        Set<ChangesFilter> changesFilters = MapUtil.getArrayValueAsSetOfObjects(changesFiltersMap, "entries", ChangesFilter.class);

        for (ChangesFilter filter : changesFilters) {
            filters.put(filter.getKey(), filter);
        }
    }

    private void checkForWellKnownKeys(Map<String, Object> map) {
        MapUtil.checkForWellKnownKeys(map, Set.of(new String[]{"entries"}));
    }

    public ChangesFilters(StreamInput in) throws IOException {
        this();
        filters.putAll(in.readMap(StreamInput::readString, ChangesFilter::new));
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        synchronized (FILTERS_LOCK) {
            out.writeMap(filters, StreamOutput::writeString, (stream, changesFilter) -> changesFilter.writeTo(stream));
        }
    }

    /**
     * The lock is static, so it serializes access across every ChangesFilters instance, not only
     * within one.
     */
    private static final Object FILTERS_LOCK = new Object();

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params)
            throws IOException {
        synchronized (FILTERS_LOCK) {
            builder.startObject();
            builder.startArray("entries");
            for (ChangesFilter changesFilter : new ArrayList<>(filters.values())) {
                changesFilter.toXContent(builder, params);
            }
            builder.endArray();
            builder.endObject();
        }
        return builder;
    }

    public static ChangesFilters fromXContent(final XContentParser parser) throws IOException {
        return new ChangesFilters(parser.map());
    }

    public List<ChangesFilter> getAll() {
        LOGGER.debug("getAll");
        synchronized (FILTERS_LOCK) {
            return new ArrayList<>(filters.values());
        }
    }

    public List<ChangesFilter> getAll(String serverUUID) {
        LOGGER.debug("getAll serverUUID={}", serverUUID);
        synchronized (FILTERS_LOCK) {
            // A null UUID means no narrowing, and every filter is returned.
            if (serverUUID == null) {
                return new ArrayList<>(filters.values());
            }

            List<ChangesFilter> result = new ArrayList<>();
            for (ChangesFilter filter : filters.values()) {
                if (filter.belongsToServerUUID(serverUUID)) {
                    result.add(filter);
                }
            }
            return result;
        }
    }

    public ChangesFilter getFilter(String index, Set<String> aliases) {
        LOGGER.debug("getFilter index={}, aliases={}", index, aliases);
        synchronized (FILTERS_LOCK) {
            // An exact index match wins over any alias, and aliases are then tried in the set's
            // iteration order. For index "logs-a" with alias "logs", a filter registered for
            // "logs" is found through the alias when none exists for "logs-a".
            ChangesFilter indexFilter = filters.get(ChangesFilter.getKey(index));
            if (indexFilter != null) {
                return indexFilter;
            }
            if (aliases != null) {
                for (String alias : aliases) {
                    ChangesFilter aliasFilter = filters.get(ChangesFilter.getKey(alias));
                    if (aliasFilter != null) {
                        return aliasFilter;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Adds a new entry.
     *
     * @param serverUUID
     * @param index
     * @param sendIndexEventsOnlyForModifiedSources
     * @return false - if nothing added, true if an entry was added
     */
    public boolean add(String serverUUID, String index, boolean sendIndexEventsOnlyForModifiedSources) {
        LOGGER.debug("add serverUUID={}, index={}, sendIndexEventsOnlyForModifiedSources={}", serverUUID, index, sendIndexEventsOnlyForModifiedSources);
        if (serverUUID == null) {
            return false;
        }
        if (index == null) {
            return false;
        }
        synchronized (FILTERS_LOCK) {
            String changesFilterKey = ChangesFilter.getKey(index);
            ChangesFilter existingFilter = filters.get(changesFilterKey);
            // A new filter takes the given flag. For an existing filter the flag is kept and only
            // the UUID is added, so a later caller cannot change it.
            if (existingFilter == null) {
                ChangesFilter changesFilter = new ChangesFilter(index, sendIndexEventsOnlyForModifiedSources);
                changesFilter.addServerUUID(serverUUID);

                filters.put(changesFilterKey, changesFilter);
                return true;
            } else {
                // Returns false when this UUID was already registered for the index, so a repeated
                // add reports no change.
                return existingFilter.addServerUUID(serverUUID);
            }
        }
    }

    public boolean removeAll(String serverUUID) {
        LOGGER.debug("removeAll serverUUID={}", serverUUID);
        if (serverUUID == null) {
            return false;
        }

        synchronized (FILTERS_LOCK) {
            boolean removed = false;
            // Keys are copied first because _removeByFilterKey may delete map entries during the
            // loop.
            Set<String> existingsKeys = new HashSet<>(filters.keySet());
            for (String existingsKey : existingsKeys) {
                if (_removeByFilterKey(serverUUID, existingsKey)) {
                    removed = true;
                }
            }
            return removed;
        }
    }

    public boolean remove(String serverUUID, String index) {
        LOGGER.debug("remove serverUUID={}, index={}", serverUUID, index);
        if (index == null) {
            return false;
        }
        synchronized (FILTERS_LOCK) {
            // A null serverUUID is passed on. removeServerUUID then ignores it, so the filter
            // stays unless its set was already empty.
            return _removeByFilterKey(serverUUID, ChangesFilter.getKey(index));
        }
    }

    /**
     * Returns true whenever a filter exists for the key, whether or not the UUID was in its set.
     * Both callers hold FILTERS_LOCK, and this method does not lock on its own.
     */
    private boolean _removeByFilterKey(String serverUUID, String changesFilterKey) {
        LOGGER.debug("_removeByFilterKey serverUUID={}, changesFilterKey={}", serverUUID, changesFilterKey);
        if (changesFilterKey != null) {
            ChangesFilter existingFilter = filters.get(changesFilterKey);
            if (existingFilter != null) {
                existingFilter.removeServerUUID(serverUUID);
                // Drops the filter once no server is subscribed, so no empty filter is left behind
                // by this call.
                if (! existingFilter.hasServerUUIDs()) {
                    filters.remove(changesFilterKey);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ChangesFilters that = (ChangesFilters) o;
        return Objects.equals(filters, that.filters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filters);
    }

    @Override
    public String toString() {
        return "ChangesFilters{" +
                "filters=" + filters +
                '}';
    }
}
