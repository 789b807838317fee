package de.solnotor.bpc.opensearch.plugin;

import de.solnotor.bpc.opensearch.plugin.dto.OpenSearchPluginDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.opensearch.common.logging.Loggers;

/**
 * Collects the answers to one broadcast per communication id. Call prepareFor first; the other
 * methods look the id up and expect it to be there. Removal is left to the caller.
 */
public class BpcWebsocketRequestsCoordinator<T extends OpenSearchPluginDTO> {
    private final static Logger LOGGER = Loggers.getLogger(BpcWebsocketRequestsCoordinator.class, "os-bpc-plugin");

    /**
     * One entry per communication id. A second prepareFor with the same id replaces the entry and
     * drops its latch and the DTOs already received.
     */
    private final Map<String, BpcWebsocketRequest> requests = new ConcurrentHashMap<>();

    public void prepareFor(String communicationId, int numberOfExpectedMessages) {
        LOGGER.debug("{}.prepareFor communicationId={}, numberOfExpectedMessages={}", getClass().getSimpleName(), communicationId, numberOfExpectedMessages);
        requests.put(communicationId, new BpcWebsocketRequest(numberOfExpectedMessages));
    }

    /**
     * Only the failed count matters: each failed send counts the latch down once. With 3 expected
     * and 1 failed, await returns after 2 answers.
     */
    public void updateForSentWebsocketMessages(String communicationId, int successful, int failed) {
        LOGGER.debug("{}.updateForSentWebsocketMessages communicationId={}, successful={}, failed={}", getClass().getSimpleName(), communicationId, successful, failed);
        requests.get(communicationId).updateForSentWebsocketMessages(successful, failed);
    }

    public void handleReceivedDTO(String communicationId, T receivedDTO) {
        LOGGER.debug("{}.handleReceivedDTO communicationId={}, receivedDTO=...", getClass().getSimpleName(), communicationId);
        // An answer arriving after the wait ended finds its entry already removed.
        BpcWebsocketRequest request = requests.get(communicationId);
        if (request != null) {
            request.handleReceivedDTO(receivedDTO);
        }
    }

    /**
     * Returns when every expected message has been answered or counted as failed, or after 30
     * seconds. The timeout result is not returned, so the caller cannot tell the two apart.
     */
    public void await(String communicationId) throws InterruptedException {
        LOGGER.debug("{}.await communicationId={}", getClass().getSimpleName(), communicationId);
        requests.get(communicationId).await();
    }

    /**
     * Takes the entry out of the map and returns a copy of its list, which holds whatever arrived
     * before this call. A missing id leaves request null.
     */
    public List<T> getAndRemove(String communicationId) {
        LOGGER.debug("{}.getAndRemove communicationId={}", getClass().getSimpleName(), communicationId);
        BpcWebsocketRequest request = requests.remove(communicationId);
        return request.getReceivedDTOsFromServers();
    }

    public void remove(String communicationId) {
        LOGGER.debug("{}.remove communicationId={}", getClass().getSimpleName(), communicationId);
        requests.remove(communicationId);
    }

    /**
     * Class to put things together for one request...
     */
    private class BpcWebsocketRequest {
        private final CountDownLatch messagesCountDownLatch;
        private final List<T> receivedDTOs;

        /**
         *
         * @param numberOfExpectedMessages Can be 0
         */
        public BpcWebsocketRequest(int numberOfExpectedMessages) {
            LOGGER.debug("{} numberOfExpectedMessages={}", getClass().getSimpleName(), numberOfExpectedMessages);
            // A count of 0 makes await return at once.
            messagesCountDownLatch = new CountDownLatch(numberOfExpectedMessages);
            // Answers arrive on the websocket handler threads.
            receivedDTOs = Collections.synchronizedList(new ArrayList<>());
        }

        public void updateForSentWebsocketMessages(int successful, int failed) {
            LOGGER.debug("{}.updateForSentWebsocketMessages successful={}, failed={}", getClass().getSimpleName(), successful, failed);
            for (int i = 0; i < failed; i++) {
                // A message that could not be sent will never be answered, so count it down here
                messagesCountDownLatch.countDown();
            }
        }

        public void handleReceivedDTO(T receivedDTO) {
            LOGGER.debug("{}.handleReceivedDTO receivedDTO=...", getClass().getSimpleName());
            receivedDTOs.add(receivedDTO);
            messagesCountDownLatch.countDown();
        }

        /**
         * Waits up to 30 seconds for responses from the other servers...
         *
         * @throws InterruptedException
         */
        public void await() throws InterruptedException {
            LOGGER.debug("{}.await", getClass().getSimpleName());
            messagesCountDownLatch.await(30L, TimeUnit.SECONDS);
        }

        public List<T> getReceivedDTOsFromServers() {
            LOGGER.debug("{}.getReceivedDTOsFromServers", getClass().getSimpleName());
            return new ArrayList<>(receivedDTOs);
        }
    }
}
