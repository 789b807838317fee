/*
 * Checks that BpcWebsocketRequestsCoordinator keeps every answer when several threads hand them in
 * at the same time under one communication id.
 */
package de.solnotor.bpc.opensearch.plugin;

import static org.junit.Assert.assertEquals;

import de.solnotor.bpc.opensearch.plugin.dto.BackupJobInfosDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BpcWebsocketRequestsCoordinatorTest {

    @Test
    public void answersArrivingOnSeveralThreadsAtOnceAreAllKept() throws Exception {
        BpcWebsocketRequestsCoordinator<BackupJobInfosDTO> coordinator = new BpcWebsocketRequestsCoordinator<>();
        int threads = 4;
        int answersPerThread = 50000;
        // Expects 4 × 50000 = 200000 answers for c1. The same DTO instance is sent every time, so
        // the final size also shows that repeated answers are kept rather than merged.
        coordinator.prepareFor("c1", threads * answersPerThread);
        BackupJobInfosDTO answer = new BackupJobInfosDTO(Map.of("serverUUID", "s1"));

        List<Thread> handlers = new ArrayList<>();
        for (int i = 0; i < threads; i++) {
            Thread handler = new Thread(() -> {
                for (int j = 0; j < answersPerThread; j++) {
                    coordinator.handleReceivedDTO("c1", answer);
                }
            });
            handlers.add(handler);
            handler.start();
        }
        // await is followed by join, so every handler thread has finished before the size is read.
        coordinator.await("c1");
        for (Thread handler : handlers) {
            handler.join();
        }

        assertEquals(threads * answersPerThread, coordinator.getAndRemove("c1").size());
    }
}
