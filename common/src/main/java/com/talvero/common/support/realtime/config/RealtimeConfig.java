/*
 * Sets up the realtime WebSocket endpoint and its runtime resources when realtime.enabled is true
 * or unset. registerWebSocketHandlers mounts the handler at one path. The interceptor's
 * beforeHandshake runs before the handshake handler, and origins are limited to the configured
 * list. The static bean methods size the servlet WebSocket container and create two bounded worker
 * pools and a single-thread scheduler, each shut down with the context. The text buffer limit
 * reuses the codec's MAX_MESSAGE_BYTES, so the container and the codec enforce the same cap.
 */
package com.talvero.common.support.realtime.config;

import com.talvero.common.support.realtime.RealtimeWebSocketHandler;
import com.talvero.common.support.realtime.protocol.RealtimeMessageCodec;
import com.talvero.common.support.realtime.security.RealtimeHandshakeHandler;
import com.talvero.common.support.realtime.security.RealtimeHandshakeInterceptor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

@Configuration(proxyBeanMethods = false)
@EnableWebSocket
@EnableConfigurationProperties(RealtimeProperties.class)
@ConditionalOnProperty(name = "realtime.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
public class RealtimeConfig implements WebSocketConfigurer {

    private final RealtimeWebSocketHandler handler;
    private final RealtimeHandshakeHandler handshakeHandler;
    private final RealtimeHandshakeInterceptor interceptor;
    private final RealtimeProperties properties;

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // When the flag is off, registration is skipped and no endpoint is mapped.
        if (!properties.isEnabled()) return;
        // setAllowedOrigins drives Spring's own origin check, and the interceptor checks the same
        // list a second time.
        registry.addHandler(handler, "/api/v1/realtime/ws")
                .setHandshakeHandler(handshakeHandler::handshake)
                .addInterceptors(interceptor)
                .setAllowedOrigins(properties.getAllowedOrigins().toArray(String[]::new));
    }

    /**
     * The method is static, so Spring can call it without building this configuration, whose
     * constructor needs the realtime beans.
     */
    @Bean
    public static ServletServerContainerFactoryBean realtimeContainer() {
        ServletServerContainerFactoryBean bean = new ServletServerContainerFactoryBean();
        // Text frames may be up to 16384 bytes and binary frames 1024 bytes. Idle sessions close
        // after 120000 ms (two minutes), and async sends time out after 5000 ms.
        bean.setMaxTextMessageBufferSize(RealtimeMessageCodec.MAX_MESSAGE_BYTES);
        bean.setMaxBinaryMessageBufferSize(1024);
        bean.setMaxSessionIdleTimeout(120_000L);
        bean.setAsyncSendTimeout(5_000L);
        return bean;
    }

    /**
     * Four sender threads serve up to 512 waiting tasks. If all four are busy and 512 tasks are
     * queued, the next submit throws RejectedExecutionException under AbortPolicy.
     */
    @Bean(name = "realtimeSenderExecutor", destroyMethod = "shutdown")
    public static ExecutorService senderExecutor() { return pool("realtime-send-", 4, 512); }

    /**
     * This pool has the same shape with a 256-task queue, so it holds at most 260 tasks at once.
     */
    @Bean(name = "realtimeMaintenanceExecutor", destroyMethod = "shutdown")
    public static ExecutorService maintenanceExecutor() { return pool("realtime-maintain-", 4, 256); }

    @Bean(name = "realtimeScheduler", destroyMethod = "shutdown")
    public static ScheduledExecutorService scheduler() {
        // One daemon thread, realtime-clock-1, runs every scheduled task, so a slow task delays
        // the ones behind it.
        return Executors.newSingleThreadScheduledExecutor(threadFactory("realtime-clock-"));
    }

    // Fixed-size pool with a bounded queue; rejects work once the queue is full.
    private static ExecutorService pool(String prefix, int threads, int capacity) {
        return new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(capacity), threadFactory(prefix), new ThreadPoolExecutor.AbortPolicy());
    }

    private static ThreadFactory threadFactory(String prefix) {
        // Each factory has its own counter, so each pool numbers its threads from 1, for example
        // realtime-send-1.
        AtomicInteger sequence = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + sequence.incrementAndGet());
            // Daemon threads do not keep the JVM alive at exit.
            thread.setDaemon(true);
            return thread;
        };
    }
}
