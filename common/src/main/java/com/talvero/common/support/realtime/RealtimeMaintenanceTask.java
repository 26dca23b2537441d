/*
 * Runs RealtimeSessionManager.maintain every second on the shared realtime scheduler, from bean
 * startup until shutdown, unless realtime is disabled in the properties.
 */
package com.talvero.common.support.realtime;

import com.talvero.common.support.realtime.config.RealtimeProperties;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "realtime.enabled", havingValue = "true", matchIfMissing = true)
@Slf4j
public class RealtimeMaintenanceTask {
    private final ScheduledExecutorService scheduler;
    private final RealtimeSessionManager sessions;
    private final RealtimeProperties properties;
    private ScheduledFuture<?> task;

    public RealtimeMaintenanceTask(@Qualifier("realtimeScheduler") ScheduledExecutorService scheduler,
                                   RealtimeSessionManager sessions,
                                   RealtimeProperties properties) {
        this.scheduler = scheduler;
        this.sessions = sessions;
        this.properties = properties;
    }

    @PostConstruct
    public void start() {
        if (!properties.isEnabled()) return;
        // With a fixed delay, the next run starts one second after the previous one finishes, so
        // runs never overlap. Catching the exception keeps the schedule alive, because a
        // ScheduledExecutorService does not run a task again after it throws.
        task = scheduler.scheduleWithFixedDelay(() -> {
            try { sessions.maintain(); }
            catch (Exception exception) { log.error("Realtime maintenance failed", exception); }
        }, 1, 1, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void stop() {
        // task stays null when start skipped scheduling. cancel(false) lets a maintain call
        // already in progress finish.
        if (task != null) task.cancel(false);
    }
}
