/*
 * Integration tests for changes filters and the index and document events sent to websocket
 * servers. Server ONE is connected on node-1 and TWO on node-2 before each test. Filters are added
 * over REST on node-1 and awaited on node-2. Events are counted by substring matching on each
 * server's received messages, after a pause that lets duplicates show up. Cleanup removes every
 * filter of both servers and all it-cf-* indices, so no test sees another's state.
 */
package de.solnotor.bpc.opensearch.plugin.it;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static de.solnotor.bpc.opensearch.plugin.it.ClusterTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Changes filters through REST, index notifications and document events; server one on node-1,
 * server two on node-2.
 */
public class ChangesFiltersIT {

    private static final String ONE = "it-cf-one";
    private static final String TWO = "it-cf-two";

    private TestServer one;
    private TestServer two;

    /**
     * Both nodes must list both servers before any filter or event is checked.
     */
    @Before
    public void connect() throws Exception {
        one = TestServer.connectWithState(NODE1_WS, ONE);
        two = TestServer.connectWithState(NODE2_WS, TWO);
        eventually(20, "both nodes list both servers", () -> {
            String node1 = http("GET", NODE1_HTTP, "/_bpc/servers", null).body;
            String node2 = http("GET", NODE2_HTTP, "/_bpc/servers", null).body;
            return node1.contains(ONE) && node1.contains(TWO) && node2.contains(ONE) && node2.contains(TWO);
        });
    }

    @After
    public void cleanUp() throws Exception {
        // Filters and indices are removed before the servers close, so later tests start without
        // them.
        for (String server : new String[]{ONE, TWO}) {
            http("DELETE", NODE1_HTTP, "/_bpc/filter/all", "{\"serverUUID\":\"" + server + "\"}");
        }
        http("DELETE", NODE1_HTTP, "/it-cf-*", null);
        one.close();
        two.close();
    }

    private static void putFilter(String server, String index, boolean modifiedOnly) throws Exception {
        // After node-1 accepts the filter, node-2 is polled until it lists it. Events in the tests
        // that follow therefore happen only once the filter is known cluster-wide.
        assertEquals(200, http("PUT", NODE1_HTTP, "/_bpc/filter", "{\"serverUUID\":\"" + server + "\",\"index\":\"" + index
                + "\",\"sendIndexEventsOnlyForModifiedSources\":" + modifiedOnly + "}").status);
        eventually(20, "node-2 lists the filter on " + index,
                () -> http("GET", NODE2_HTTP, "/_bpc/filter?serverUUID=" + server, null).body.contains("\"" + index + "\""));
    }

    private static void createIndex(String index, String aliases) throws Exception {
        // One shard with one replica. The health call waits up to 30 seconds for green, so the
        // index is fully allocated before documents are written.
        assertEquals(200, http("PUT", NODE1_HTTP, "/" + index, "{\"settings\":{\"number_of_shards\":1,\"number_of_replicas\":1}"
                + (aliases == null ? "" : ",\"aliases\":" + aliases) + "}").status);
        assertEquals(200, http("GET", NODE1_HTTP, "/_cluster/health/" + index + "?wait_for_status=green&timeout=30s", null).status);
    }

    private static long count(TestServer server, String... parts) {
        // A message counts only if it contains every given part as a substring.
        return server.received.stream().filter(m -> List.of(parts).stream().allMatch(m::contains)).count();
    }

    @Test
    public void filtersAreAddedListedAndRemovedOnBothNodes() throws Exception {
        putFilter(ONE, "it-cf-a", false);
        putFilter(ONE, "it-cf-b", true);
        // The listing without a serverUUID returns all filters, each with its modified-only flag.
        String all = http("GET", NODE1_HTTP, "/_bpc/filter", null).body;
        assertTrue(all.contains("{\"index\":\"it-cf-b\",\"sendIndexEventsOnlyForModifiedSources\":true}"));
        // Listing by TWO must not show ONE's filters.
        assertFalse(http("GET", NODE1_HTTP, "/_bpc/filter?serverUUID=" + TWO, null).body.contains("it-cf-a"));

        // The filter is removed through node-2, and node-1 must follow.
        assertEquals(200, http("DELETE", NODE2_HTTP, "/_bpc/filter", "{\"serverUUID\":\"" + ONE + "\",\"index\":\"it-cf-a\"}").status);
        eventually(20, "node-1 drops it-cf-a",
                () -> !http("GET", NODE1_HTTP, "/_bpc/filter?serverUUID=" + ONE, null).body.contains("it-cf-a"));
        // A second delete of the same filter answers 404 Filter not found, as rendered by
        // Answer.toString.
        Answer again = http("DELETE", NODE1_HTTP, "/_bpc/filter", "{\"serverUUID\":\"" + ONE + "\",\"index\":\"it-cf-a\"}");
        assertEquals("404 Filter not found", again.toString());

        assertEquals(200, http("DELETE", NODE2_HTTP, "/_bpc/filter/all", "{\"serverUUID\":\"" + ONE + "\"}").status);
        eventually(20, "node-1 drops all filters of " + ONE,
                () -> http("GET", NODE1_HTTP, "/_bpc/filter?serverUUID=" + ONE, null).body.equals("{\"filters\":[]}"));
        // Once node-1 shows no filters, node-2 must show the same empty list.
        assertEquals("{\"filters\":[]}", http("GET", NODE2_HTTP, "/_bpc/filter?serverUUID=" + ONE, null).body);
    }

    @Test
    public void missingOrInvalidBodiesAnswer400() throws Exception {
        // A missing body and malformed JSON both answer 400.
        assertEquals(400, http("PUT", NODE1_HTTP, "/_bpc/filter", null).status);
        assertEquals(400, http("PUT", NODE1_HTTP, "/_bpc/filter", "{not json").status);
        assertEquals(400, http("DELETE", NODE1_HTTP, "/_bpc/filter/all", null).status);
    }

    @Test
    public void indexCreatedAndDeletedReachEveryServerOnce() throws Exception {
        // No filter is set, yet both servers must get the index created and deleted notifications.
        createIndex("it-cf-notify", null);
        assertEquals(200, http("DELETE", NODE1_HTTP, "/it-cf-notify", null).status);
        for (TestServer server : new TestServer[]{one, two}) {
            server.awaitContaining(20, "index_deleted", "it-cf-notify");
        }
        Thread.sleep(1000);
        for (TestServer server : new TestServer[]{one, two}) {
            // Exactly one of each per server, although two nodes are in the cluster.
            assertEquals(1, count(server, "\"index_created\"", "\"it-cf-notify\""));
            assertEquals(1, count(server, "\"index_deleted\"", "\"it-cf-notify\""));
        }
    }

    @Test
    public void documentEventsOfAFilteredIndexReachEveryServerOnce() throws Exception {
        createIndex("it-cf-docs", null);
        createIndex("it-cf-nofilter", null);
        putFilter(ONE, "it-cf-docs", false);

        // it-cf-nofilter has no filter, so its document n1 must never be reported.
        assertEquals(201, http("PUT", NODE2_HTTP, "/it-cf-nofilter/_doc/n1?refresh=true", "{\"f\":\"v\"}").status);
        assertEquals(201, http("PUT", NODE2_HTTP, "/it-cf-docs/_doc/d1?refresh=true", "{\"f\":\"v1\"}").status);
        // The update answers 200 and becomes version 2; the delete that follows becomes version 3.
        assertEquals(200, http("PUT", NODE2_HTTP, "/it-cf-docs/_doc/d1?refresh=true", "{\"f\":\"v2\"}").status);
        assertEquals(200, http("DELETE", NODE2_HTTP, "/it-cf-docs/_doc/d1?refresh=true", null).status);
        for (TestServer server : new TestServer[]{one, two}) {
            // The delete is the last event, so waiting for it means the earlier events have
            // arrived too.
            server.awaitContaining(20, "\"index_operation\"", "\"operation\":\"DELETE\"", "\"id\":\"d1\"", "\"version\":3");
        }
        Thread.sleep(1000);
        for (TestServer server : new TestServer[]{one, two}) {
            // The full expected message: the concrete index, an empty alias list, the id, the
            // operation, the version and the source.
            assertEquals(server.received.toString(), 1, count(server, "{\"type\":\"index_operation\",\"indexOperation\":{\"index\":\"it-cf-docs\",\"aliases\":[],"
                    + "\"id\":\"d1\",\"operation\":\"INDEX\",\"version\":1,\"source\":{\"f\":\"v1\"}}}"));
            assertEquals(server.received.toString(), 1, count(server, "\"operation\":\"INDEX\",\"version\":2,\"source\":{\"f\":\"v2\"}"));
            // Three events in all: INDEX version 1, INDEX version 2 and DELETE version 3.
            assertEquals(3, count(server, "\"index_operation\""));
            server.assertNoneContaining("\"id\":\"n1\"");
        }
    }

    @Test
    public void aFilterOnAnAliasSelectsItsIndex() throws Exception {
        createIndex("it-cf-aliased", "{\"it-cf-alias\":{}}");
        // TWO filters on the alias. The event names the concrete index and lists the alias, and it
        // still reaches both servers.
        putFilter(TWO, "it-cf-alias", false);
        assertEquals(201, http("PUT", NODE1_HTTP, "/it-cf-aliased/_doc/a1", "{\"g\":1}").status);
        for (TestServer server : new TestServer[]{one, two}) {
            server.awaitContaining(20, "\"index\":\"it-cf-aliased\",\"aliases\":[\"it-cf-alias\"],\"id\":\"a1\",\"operation\":\"INDEX\"");
        }
    }

    @Test
    public void modifiedOnlyFilterSkipsAnIdenticalSource() throws Exception {
        createIndex("it-cf-mod", null);
        putFilter(ONE, "it-cf-mod", true);
        assertEquals(201, http("PUT", NODE1_HTTP, "/it-cf-mod/_doc/m1", "{\"h\":1}").status);
        // The identical source still raises the version to 2, but with the modified-only flag no
        // event is sent for it.
        assertEquals(200, http("PUT", NODE1_HTTP, "/it-cf-mod/_doc/m1", "{\"h\":1}").status);
        assertEquals(200, http("PUT", NODE1_HTTP, "/it-cf-mod/_doc/m1", "{\"h\":2}").status);
        // The third write is the last event, so waiting on it covers the first.
        two.awaitContaining(20, "\"id\":\"m1\"", "\"source\":{\"h\":2}");
        Thread.sleep(1000);
        for (TestServer server : new TestServer[]{one, two}) {
            assertEquals(server.received.toString(), 1, count(server, "\"id\":\"m1\"", "\"version\":1,\"source\":{\"h\":1}"));
            assertEquals(server.received.toString(), 1, count(server, "\"id\":\"m1\"", "\"version\":3,\"source\":{\"h\":2}"));
            // Only versions 1 and 3 are reported, which gives two events for m1.
            assertEquals(2, count(server, "\"id\":\"m1\""));
        }
    }
}
