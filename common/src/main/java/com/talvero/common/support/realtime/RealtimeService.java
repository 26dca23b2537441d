/*
 * Publishes realtime messages through the cluster bus when that bean exists, otherwise through the
 * local session manager. broadcast sends one message to a topic. sendBatches pages through
 * recipients with a caller-supplied loader and delivers each page, with at most two audience
 * deliveries in progress at once.
 */
package com.talvero.common.support.realtime;

import com.talvero.common.support.realtime.config.RealtimeProperties;
import com.talvero.common.support.realtime.protocol.RealtimeServerMessage;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BiFunction;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

@Service
@EnableConfigurationProperties(RealtimeProperties.class)
@RequiredArgsConstructor
@Slf4j
public class RealtimeService implements RealtimePublisher {

    private static final int RECIPIENT_BATCH_SIZE = 100;

    private final ObjectProvider<RealtimeSessionManager> sessions;
    private final ObjectProvider<RealtimeBus> bus;
    private final RealtimeProperties properties;
    /**
     * Each audience delivery holds one permit from its first page until its last page, a failure
     * or a rejected submission.
     */
    private final Semaphore deliveryJobs = new Semaphore(2);

    public void broadcast(String topic, String type, Object payload) {
        // Returns early only when realtime is disabled and no cluster bus bean exists.
        if (!properties.isEnabled() && bus.getIfAvailable() == null) return;
        RealtimeServerMessage message = RealtimeServerMessage.create(type, payload);
        RealtimeBus cluster = bus.getIfAvailable();
        if (cluster != null) {
            cluster.submit(() -> cluster.publish(topic, List.of(), message));
            return;
        }
        submit(() -> sessions.getObject().broadcast(topic, message));
    }

    public void sendBatches(String type, Object payload, BiFunction<String, Integer, List<String>> loadRecipients) {
        if (!properties.isEnabled() && bus.getIfAvailable() == null) return;
        if (!deliveryJobs.tryAcquire()) {
            log.warn("Realtime delivery dropped: audience queue full");
            return;
        }
        submitBatch(loadRecipients, RealtimeServerMessage.create(type, payload), "");
    }

    private void submitBatch(BiFunction<String, Integer, List<String>> loader,
                             RealtimeServerMessage message, String afterUserId) {
        if (!submit(() -> {
            boolean continued = false;
            try {
                // The loader receives the last user id of the previous page (empty for the first)
                // and the page size. For example, 250 recipients give pages of 100, 100 and 50,
                // and the short page ends the chain.
                List<String> recipients = loader.apply(afterUserId, RECIPIENT_BATCH_SIZE);
                if (!recipients.isEmpty()) {
                    RealtimeBus cluster = bus.getIfAvailable();
                    if (cluster != null) cluster.publish("", recipients, message);
                    else sessions.getObject().sendToUsers(recipients, message);
                }
                if (recipients.size() == RECIPIENT_BATCH_SIZE) {
                    continued = true;
                    // The continuation keeps the permit, so continued stops the finally block from
                    // releasing it. If the continuation is rejected, its own submitBatch call
                    // releases the permit.
                    submitBatch(loader, message, recipients.get(recipients.size() - 1));
                }
            } catch (Exception exception) {
                log.warn("Realtime audience delivery failed: {}", exception.getClass().getSimpleName());
            } finally {
                if (!continued) deliveryJobs.release();
            }
        })) deliveryJobs.release();
    }

    /**
     * Prefers the local maintenance executor and falls back to the bus executor. Returns false
     * when neither bean exists; otherwise it returns the chosen executor's result.
     */
    private boolean submit(Runnable task) {
        RealtimeSessionManager local = sessions.getIfAvailable();
        if (local != null) return local.submitMaintenance(task);
        RealtimeBus cluster = bus.getIfAvailable();
        return cluster != null && cluster.submit(task);
    }
}
