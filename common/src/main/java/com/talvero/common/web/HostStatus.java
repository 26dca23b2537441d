/*
 * Reports whether this host's dependencies are ready and exposes runtime counters. ready() takes
 * the license check directly, runs the database and Redis probes on a two-thread pool under one
 * shared 2-second deadline, and answers 200 only when every recorded check is true, otherwise 503.
 * metrics() reads that pool, the rejection counter that ready() increments, Hikari pool figures
 * when the DataSource is Hikari, and realtime counters when those optional beans exist. close()
 * stops the probe threads at shutdown.
 */
package com.talvero.common.web;

import com.talvero.common.result.Result;
import com.talvero.common.result.ResultCode;
import com.talvero.common.support.license.LicenseService;
import com.talvero.common.support.realtime.RealtimeBus;
import com.talvero.common.support.realtime.RealtimeSessionManager;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class HostStatus {

    private final DataSource dataSource;
    private final StringRedisTemplate redis;
    private final LicenseService license;
    /**
     * ObjectProvider lets these beans be absent, and metrics() then leaves out their entries.
     */
    private final ObjectProvider<RealtimeSessionManager> realtime;
    private final ObjectProvider<RealtimeBus> bus;
    /**
     * Counts ready() calls that were turned away because both probe threads were busy.
     */
    private final AtomicLong rejections = new AtomicLong();
    /**
     * Two fixed threads with a SynchronousQueue keep no backlog, so a submit made while both
     * threads are busy is rejected by AbortPolicy instead of queued, and a hanging dependency
     * cannot pile up probe tasks.
     */
    private final ThreadPoolExecutor probes = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, 
            new SynchronousQueue<>(), task -> {
                Thread thread = new Thread(task, "readiness-probe");
                // Daemon threads do not keep the JVM alive if a probe hangs.
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    public ResponseEntity<Result<Map<String, Boolean>>> ready() {
        Map<String, Boolean> state = new LinkedHashMap<>();
        state.put("license", license.isValid());
        // These stay null until submitted, so the finally block cancels only futures that exist.
        Future<Boolean> database = null;
        Future<Boolean> cache = null;
        // Both waits share one absolute deadline: if the database wait takes 1.5 s, Redis gets
        // only the remaining 0.5 s, which keeps the whole call near 2 s.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        try {
            database = probes.submit(() -> {
                try (Connection connection = dataSource.getConnection()) {
                    return connection.isValid(1);
                }
            });
            // The probe is true only when the reply equals PONG, so a null or any other reply
            // counts as not ready.
            cache = probes.submit(() -> "PONG".equals(redis.execute(RedisConnection::ping)));
            state.put("database", await(database, deadline));
            state.put("redis", await(cache, deadline));
        } catch (RejectedExecutionException error) {
            rejections.incrementAndGet();
            state.put("capacity", false);
        } finally {
            if (database != null) {
                database.cancel(true);
            }
            if (cache != null) {
                cache.cancel(true);
            }
        }
        boolean ready = state.values().stream().allMatch(Boolean.TRUE::equals);
        return ResponseEntity.status(ready ? 200 : 503).body(ready ? Result.success(state)
                : Result.failed(ResultCode.SYSTEM_ERROR, "依赖尚未就绪", state));
    }

    /**
     * Turns a timeout, a probe exception or an interrupt into false instead of throwing.
     * Math.max(1, …) keeps the timeout positive, so past the deadline get waits 1 ns and a probe
     * that has already finished still reports its result.
     */
    private boolean await(Future<Boolean> future, long deadline) {
        try {
            return future.get(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException error) {
            return false;
        }
    }

    public Map<String, Object> metrics() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("readinessActive", probes.getActiveCount());
        result.put("readinessRejected", rejections.get());
        // The pool MXBean can be null before the pool has started, and in that case the database
        // entry is omitted.
        if (dataSource instanceof HikariDataSource hikari && hikari.getHikariPoolMXBean() != null) {
            HikariPoolMXBean pool = hikari.getHikariPoolMXBean();
            result.put("database", Map.of("active", pool.getActiveConnections(), "idle",
                    pool.getIdleConnections(), "total", pool.getTotalConnections(), "waiting",
                    pool.getThreadsAwaitingConnection()));
        }
        RealtimeSessionManager local = realtime.getIfAvailable();
        if (local != null) {
            result.put("presence", local.presence());
            result.put("realtimeRejected", local.rejectedTaskCount());
        }
        RealtimeBus cluster = bus.getIfAvailable();
        if (cluster != null) {
            result.put("realtimeBusRejected", cluster.getRejected().get());
        }
        return result;
    }

    @PreDestroy
    public void close() {
        // Interrupts any probe still running so that no thread outlives the bean.
        probes.shutdownNow();
    }
}
