/*
 * Each test builds sample objects, including ones with empty or null members. It passes them to
 * assertRoundTrips together with the class's stream constructor and Map constructor as method
 * references. assertRoundTrips writes each object to a BytesStreamOutput and reads it back, then
 * renders it as JSON and parses it back. Both results must equal the original, so equals has to
 * cover every field that is written. The helpers state, jobs and running are imported from other
 * test classes.
 */
package de.solnotor.bpc.opensearch.plugin;

import static de.solnotor.bpc.opensearch.plugin.BpcConnectionsTest.state;
import static de.solnotor.bpc.opensearch.plugin.ReplicationJobsOrchestratorTest.jobs;
import static de.solnotor.bpc.opensearch.plugin.ReplicationJobsOrchestratorTest.running;
import static org.junit.Assert.assertEquals;

import de.solnotor.bpc.opensearch.plugin.dto.LoadedModulesDTO;
import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;
import de.solnotor.bpc.opensearch.plugin.utils.JsonUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.opensearch.common.io.stream.BytesStreamOutput;
import org.opensearch.core.common.Strings;
import org.opensearch.core.common.io.stream.StreamInput;
import org.opensearch.core.common.io.stream.Writeable;
import org.opensearch.core.xcontent.MediaTypeRegistry;

/**
 * The model classes that cross nodes come back equal through the transport stream and through
 * JSON (toXContent, then the Map constructor).
 */
public class ModelRoundTripTest {

    /**
     * The method is generic over OpenSearchPluginDTO, so one check serves every model type.
     * fromStream and fromMap are the two constructors being tested.
     */
    private static <T extends OpenSearchPluginDTO> void assertRoundTrips(T dto, Writeable.Reader<T> fromStream,
                                                                        Function<Map<String, Object>, T> fromMap) throws IOException {
        try (BytesStreamOutput out = new BytesStreamOutput()) {
            dto.writeTo(out);
            StreamInput in = out.bytes().streamInput();
            assertEquals(dto, fromStream.read(in));
            // A count of zero shows the reader consumed exactly the bytes that writeTo produced; a
            // field written but never read would leave bytes behind.
            assertEquals("unread bytes of " + dto, 0, in.available());
        }
        // On the JSON path, Strings.toString renders the DTO as JSON, JsonUtil.asMap parses it,
        // and the Map constructor rebuilds the object.
        assertEquals(dto, fromMap.apply(JsonUtil.asMap(Strings.toString(MediaTypeRegistry.JSON, dto))));
    }

    @Test
    public void connections() throws IOException {
        BpcConnection full = new BpcConnection("node-1", "ws-1");
        full.setServerStateInfo(state("s-1", true, false));
        full.setServerLoadedModules(new LoadedModulesDTO(List.of("a", "b")));
        // bare has neither state nor modules, which checks that absent parts survive both paths.
        BpcConnection bare = new BpcConnection("node-2", "ws-2");
        assertRoundTrips(full, BpcConnection::new, BpcConnection::new);
        assertRoundTrips(bare, BpcConnection::new, BpcConnection::new);

        BpcConnections connections = new BpcConnections();
        connections.addOrUpdateConnection(full);
        connections.addOrUpdateConnection(bare);
        // The collection is also checked as a whole, holding one connection of each kind.
        assertRoundTrips(connections, BpcConnections::new, BpcConnections::new);
    }

    @Test
    public void changesFilters() throws IOException {
        ChangesFilters filters = new ChangesFilters();
        filters.add("s1", "logs", true);
        filters.add("s2", "logs", true);
        filters.add("s1", "metrics", false);
        // The logs filter has two servers and the flag set to true. The whole set adds metrics,
        // with one server and the flag false.
        assertRoundTrips(filters.getFilter("logs", null), ChangesFilter::new, ChangesFilter::new);
        assertRoundTrips(filters, ChangesFilters::new, ChangesFilters::new);
    }

    @Test
    public void replicationJobs() throws IOException {
        // A negative int argument and a non-default state check that such values come back
        // unchanged.
        ReplicationJob job = new ReplicationJob("a", true, -7, "s1", ReplicationJob.State.STOPPING);
        assertRoundTrips(job, ReplicationJob::new, ReplicationJob::new);
        // The three jobs are built in three ways: with the full constructor, through running, and
        // with the shorter constructor.
        assertRoundTrips(jobs(job, running("b", "s2"), new ReplicationJob("c", false, 3)), ReplicationJobs::new, ReplicationJobs::new);
    }

    @Test
    public void masterServerInfo() throws IOException {
        assertRoundTrips(new MasterServerInfo("s1"), MasterServerInfo::new, MasterServerInfo::new);
        // The cast selects the String constructor, because a bare null would be ambiguous with the
        // StreamInput and Map constructors. The null UUID must survive both paths.
        assertRoundTrips(new MasterServerInfo((String) null), MasterServerInfo::new, MasterServerInfo::new);
    }

    @Test
    public void actionSets() throws IOException {
        ReplicationJobStopActions stopActions = new ReplicationJobStopActions("t1");
        stopActions.add(new ReplicationJobStopAction("a", "s1"));
        stopActions.add(new ReplicationJobStopAction("b", "s2"));
        assertRoundTrips(stopActions, ReplicationJobStopActions::new, ReplicationJobStopActions::new);
        // An empty action set with a null transaction id.
        assertRoundTrips(new ReplicationJobStopActions((String) null), ReplicationJobStopActions::new, ReplicationJobStopActions::new);

        ReplicationJobStartActions startActions = new ReplicationJobStartActions("t2");
        startActions.add(new ReplicationJobStartAction("a", "s1"));
        startActions.add(new ReplicationJobStartAction("b", "s2"));
        assertRoundTrips(startActions, ReplicationJobStartActions::new, ReplicationJobStartActions::new);
    }
}
