/*
 * Relays realtime messages between nodes through a Redis pub/sub channel when
 * realtime.cluster-enabled is true. publish serializes an Event to JSON and sends it on the
 * configured channel. The listener container reads messages from that channel, validates them and
 * hands delivery to the local RealtimeSessionManager, either to named users when the topic is
 * empty or as a topic broadcast. One two-thread bounded executor serves as the listener's task
 * executor and, through submit, runs callers' background work; rejections and listener failures
 * are counted in rejected.
 */
package com.talvero.common.support.realtime;

import com.talvero.common.support.realtime.config.RealtimeProperties;
import com.talvero.common.support.realtime.protocol.RealtimeServerMessage;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

import tools.jackson.databind.json.JsonMapper;

@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = "realtime.cluster-enabled", havingValue = "true")
@RequiredArgsConstructor
@Slf4j
public class RealtimeBus {
    private final StringRedisTemplate redis; private final RealtimeProperties properties; private final ObjectProvider<RealtimeSessionManager> sessions;
    private final JsonMapper json; private final AtomicLong rejected = new AtomicLong();
    /**
     * Two daemon threads and a 256-slot queue. Once both threads are busy and the queue is full,
     * AbortPolicy throws RejectedExecutionException, which submit turns into false.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256), task -> { Thread thread = new Thread(task, "realtime-bus"); thread.setDaemon(true); return thread; }, new ThreadPoolExecutor.AbortPolicy());

    public void publish(String topic, List<String> users, RealtimeServerMessage message) {
        String text = json.writeValueAsString(new Event(topic, users, message));
        // Limits are checked on the serialized text, so more than 100 recipients or more than
        // 32768 UTF-8 bytes is refused before anything reaches Redis; the listener applies the
        // same limits on receipt.
        if (users.size() > 100 || text.getBytes(StandardCharsets.UTF_8).length > 32_768) throw new IllegalArgumentException("Realtime event too large");
        redis.convertAndSend(properties.getChannel(), text);
    }
    public boolean submit(Runnable task) { try { executor.execute(task); return true; } catch (RejectedExecutionException error) { rejected.incrementAndGet(); return false; } }

    @Bean(destroyMethod = "destroy")
    public RedisMessageListenerContainer realtimeListener(RedisConnectionFactory connections) {
        // A blank channel fails bean creation, so the application does not start without a channel
        // to subscribe to.
        if (properties.getChannel() == null || properties.getChannel().isBlank()) throw new IllegalArgumentException("realtime.channel 不能为空");
        RedisMessageListenerContainer listener = new RedisMessageListenerContainer();
        listener.setConnectionFactory(connections); listener.setTaskExecutor(executor); listener.setErrorHandler(error -> rejected.incrementAndGet());
        listener.addMessageListener((message, pattern) -> {
            try {
                if (message.getBody().length > 32_768) throw new IllegalArgumentException("Event too large");
                // With no local session manager, the event is dropped without being counted as
                // rejected.
                Event event = json.readValue(message.getBody(), Event.class); RealtimeSessionManager local = sessions.getIfAvailable(); if (local == null) return;
                if (event.message().version() != 1 || event.users().size() > 100) throw new IllegalArgumentException("Invalid event");
                // Delivery is handed to the session manager's maintenance executor rather than run
                // on the listener thread. An empty topic means per-user delivery, which is how
                // RealtimeService publishes recipient batches.
                local.submitMaintenance(() -> { if (event.topic().isEmpty()) local.sendToUsers(event.users(), event.message()); else local.broadcast(event.topic(), event.message()); });
            }
            catch (RuntimeException error) { rejected.incrementAndGet(); log.debug("Realtime event rejected: {}", error.getClass().getSimpleName()); }
        }, new ChannelTopic(properties.getChannel()));
        return listener;
    }

    @PreDestroy public void close() { executor.shutdownNow(); }
    public AtomicLong getRejected() { return rejected; }
    public record Event(String topic, List<String> users, RealtimeServerMessage message) {}
}
