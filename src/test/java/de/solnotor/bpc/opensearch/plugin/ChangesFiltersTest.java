/*
 * Tests ChangesFilters, which keeps one filter per index, shared by the servers that asked for it.
 * add and remove return whether anything changed. A filter is dropped when its last server leaves.
 * Lookup by index falls back to aliases, and getAll stays consistent while another thread changes
 * the set.
 */
package de.solnotor.bpc.opensearch.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ChangesFiltersTest {

    @Test
    public void addKeepsOneFilterPerIndexWithItsFirstFlag() {
        ChangesFilters filters = new ChangesFilters();
        assertTrue(filters.add("s1", "logs", true));
        // The same server and index again changes nothing. A second server joining returns true,
        // yet the flag keeps the true value from the first add.
        assertFalse(filters.add("s1", "logs", false));
        assertTrue(filters.add("s2", "logs", false));
        // A null server UUID or a null index is refused with false.
        assertFalse(filters.add(null, "logs", false));
        assertFalse(filters.add("s1", null, false));

        assertEquals(1, filters.getAll().size());
        ChangesFilter filter = filters.getFilter("logs", null);
        assertTrue(filter.isSendIndexEventsOnlyForModifiedSources());
        assertTrue(filter.belongsToServerUUID("s1") && filter.belongsToServerUUID("s2"));
        // getAll with a UUID returns the filters that server belongs to: s2 has the one for logs,
        // and s3 has none.
        assertEquals(1, filters.getAll("s2").size());
        assertEquals(0, filters.getAll("s3").size());
    }

    @Test
    public void removeDropsAFilterWithItsLastServer() {
        ChangesFilters filters = new ChangesFilters();
        filters.add("s1", "logs", false);
        filters.add("s2", "logs", false);
        filters.add("s1", "metrics", false);

        // s1 leaves logs, while s2 keeps that filter alive.
        assertTrue(filters.remove("s1", "logs"));
        assertFalse(filters.getFilter("logs", null).belongsToServerUUID("s1"));
        assertTrue(filters.getFilter("logs", null).belongsToServerUUID("s2"));
        assertFalse(filters.remove("s1", "unknown"));
        assertFalse(filters.remove("s1", null));

        // s2 was the last server on logs, so that filter disappears. metrics, held by s1, stays.
        assertTrue(filters.removeAll("s2"));
        assertNull(filters.getFilter("logs", null));
        assertTrue(filters.getFilter("metrics", null).belongsToServerUUID("s1"));
        assertFalse(filters.removeAll(null));

        assertTrue(filters.remove("s1", "metrics"));
        assertTrue(filters.getAll().isEmpty());
        // Nothing is left for s1, so removeAll reports no change.
        assertFalse(filters.removeAll("s1"));
    }

    @Test
    public void getFilterPrefersTheIndexOverItsAliases() {
        ChangesFilters filters = new ChangesFilters();
        filters.add("s1", "logs-1", false);
        filters.add("s2", "logs", false);

        // An exact index match wins even when an alias also has a filter. Otherwise any alias that
        // has a filter is used, for example logs-2 through logs. Without a match, or with null
        // aliases, the result is null.
        assertEquals("logs-1", filters.getFilter("logs-1", Set.of("logs")).getIndex());
        assertEquals("logs", filters.getFilter("logs-2", Set.of("other", "logs")).getIndex());
        assertNull(filters.getFilter("logs-2", Set.of("other")));
        assertNull(filters.getFilter("logs-2", null));
    }

    @Test
    public void getAllWhileAnotherThreadAddsAndRemovesFiltersHoldsNoGaps() throws Exception {
        ChangesFilters filters = new ChangesFilters();
        AtomicBoolean done = new AtomicBoolean();
        Thread changer = new Thread(() -> {
            while (!done.get()) {
                for (int i = 0; i < 100; i++) {
                    filters.add("s1", "logs-" + i, false);
                }
                for (int i = 0; i < 100; i++) {
                    filters.remove("s1", "logs-" + i);
                }
            }
        });
        changer.start();
        try {
            for (int i = 0; i < 20000; i++) {
                // A snapshot taken while entries are being added and removed must never show a
                // null slot.
                assertFalse(filters.getAll().contains(null));
            }
        } finally {
            // The finally block stops and joins the changer thread even when an assertion fails,
            // so the thread does not outlive the test.
            done.set(true);
            changer.join();
        }
    }
}
