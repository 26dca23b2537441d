/*
 * Tracks live WebSocket connections from admission to teardown: `reserve` takes one of 500 slots,
 * and `register` admits a session under a per-user cap of 8. Outbound messages are encoded once
 * and queued per session through the sender. `maintain` is the periodic driver. It checks
 * authorization expiry and heartbeat timeouts, starts background credential checks, sends pings,
 * retries pending closes and broadcasts presence when counts change. Closing has two phases.
 * `requestClose` marks the session closed, removes it from `active` and schedules the transport
 * close. `terminated` then drops it from `transports` and releases the slot.
 */
package com.talvero.common.support.realtime;

import com.talvero.common.support.realtime.model.PresenceSnapshot;
import com.talvero.common.support.realtime.protocol.RealtimeMessageCodec;
import com.talvero.common.support.realtime.protocol.RealtimeServerMessage;
import com.talvero.common.support.realtime.security.RealtimeCredentialVerifier;
import com.talvero.common.support.realtime.security.RealtimeTicketService;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

@Component
@ConditionalOnProperty(name = "realtime.enabled", havingValue = "true", matchIfMissing = true)
@Slf4j
public class RealtimeSessionManager {
    /**
     * A session whose last accepted pong is 60 s old or more is closed by maintain, and a late
     * pong past this age is ignored.
     */
    private static final long PONG_TIMEOUT = TimeUnit.SECONDS.toNanos(60);
    /**
     * A successful credential check must have happened within the last 30 s. Checks are
     * rescheduled every 15 s, so roughly one slow or skipped check is tolerated.
     */
    private static final long VERIFY_DEADLINE = TimeUnit.SECONDS.toNanos(30);
    /**
     * Keyed by transport id, holding every session from registration until termination, closed
     * ones included, so maintain can keep retrying their close.
     */
    private final Map<String, RealtimeSession> transports = new ConcurrentHashMap<>();
    /**
     * Keyed by instance key, holding only open sessions. This is the set that receives messages
     * and is counted for presence. Writes happen under the lock on this map.
     */
    private final Map<String, RealtimeSession> active = new ConcurrentHashMap<>();
    /**
     * Caps concurrent connections on this node. A permit is released only through
     * Reservation.close.
     */
    private final Semaphore slots = new Semaphore(500);
    private final AtomicBoolean stopping = new AtomicBoolean();
    private final AtomicLong rejectedTasks = new AtomicLong();
    private final AtomicLong lastRejectionWarning = new AtomicLong();
    private final String nodeId = UUID.randomUUID().toString();
    private final RealtimeMessageSender sender;
    private final RealtimeMessageCodec codec;
    private final RealtimeCredentialVerifier verifier;
    private final Executor maintenance;
    /**
     * Presence broadcast state. The -1 defaults differ from any real count, so the first snapshot
     * is always broadcast.
     */
    private long lastPresenceAt;
    private int lastOnlineUsers = -1;
    private int lastOnlineConnections = -1;

    public RealtimeSessionManager(RealtimeMessageSender sender,
                                  RealtimeMessageCodec codec,
                                  RealtimeCredentialVerifier verifier,
                                  @Qualifier("realtimeMaintenanceExecutor") Executor maintenance) {
        this.sender = sender;
        this.codec = codec;
        this.verifier = verifier;
        this.maintenance = maintenance;
    }

    /**
     * Returns null when shutting down or when all 500 slots are taken. The caller must close a
     * non-null reservation if the connection never reaches terminated.
     */
    public Reservation reserve() {
        if (stopping.get() || !slots.tryAcquire()) {
            return null;
        }
        return new Reservation();
    }

    public final class Reservation implements AutoCloseable {
        private final AtomicBoolean released = new AtomicBoolean();

        @Override
        public void close() {
            // The compare-and-set makes close idempotent, so repeated closes release the semaphore
            // only once and cannot inflate the permit count.
            if (released.compareAndSet(false, true)) {
                slots.release();
            }
        }
    }

    /**
     * Registration fails by closing the new session rather than throwing. The close code is 1013
     * for the per-user cap, 1001 during shutdown and 4001 for any other exception.
     */
    public void register(WebSocketSession transport, RealtimeTicketService.VerifiedTicket ticket, Reservation reservation) {
        RealtimeSession session = new RealtimeSession(
                transport,
                ticket.grant(),
                reservation,
                ticket.credentialExpiresAt()
        );
        // Added to transports before any check, so a rejected session is still found by terminated
        // and its slot is released.
        transports.put(transport.getId(), session);
        try {
            RealtimeSession previous;
            synchronized (session) {
                synchronized (active) {
                    if (stopping.get()) {
                        throw new IllegalStateException("Stopping");
                    }
                    previous = active.get(session.instanceKey);
                    // Counts this user's open sessions. With 8 already open and no session under
                    // the same instance key, the ninth is refused. A replacement of an existing
                    // instance is allowed even at the cap.
                    var count = active.values().stream().filter(item -> item.userId.equals(session.userId)).count();
                    if (previous == null && count >= 8) {
                        throw new RejectedExecutionException("User connection limit");
                    }
                    // The ready message is queued inside both locks. If queuing fails or
                    // authorization has already expired, offer closes the session re-entrantly,
                    // and the return below keeps it out of active.
                    offer(session, RealtimeServerMessage.create("connection.ready", Map.of(
                            "heartbeatTimeoutMs", 60000
                    )));
                    if (session.closed) {
                        return;
                    }
                    active.put(session.instanceKey, session);
                }
            }
            // The replaced session is closed outside the locks, after the new one has taken its
            // map entry, so the conditional remove in requestClose leaves the new entry in place.
            if (previous != null) {
                requestClose(previous, 4009, "instance replaced");
            }
        } catch (RejectedExecutionException exception) {
            requestClose(session, 1013, "user connection limit");
        } catch (IllegalStateException exception) {
            requestClose(session, 1001, "server shutdown");
        } catch (Exception exception) {
            requestClose(session, 4001, "credential rejected");
        }
    }

    public void handlePong(WebSocketSession transport, String pingId) {
        RealtimeSession session = transports.get(transport.getId());
        if (session == null) {
            return;
        }
        long now = System.nanoTime();
        synchronized (session) {
            if (session.closed) {
                return;
            }
            // Fixed one-second windows. For example, the 21st inbound message within the same
            // window closes the session with 4008.
            if (now - session.inboundWindow >= TimeUnit.SECONDS.toNanos(1)) {
                session.inboundWindow = now;
                session.inboundMessages = 0;
            }
            if (++session.inboundMessages > 20) {
                requestClose(session, 4008, "message rate exceeded");
                return;
            }
            // A pong counts only if it echoes the outstanding ping id and arrives before the
            // heartbeat timeout. It clears the ping and schedules the next one 25 s later.
            if (pingId.equals(session.pendingPingId) && now - session.lastPongAt < PONG_TIMEOUT) {
                session.pendingPingId = null;
                session.lastPongAt = now;
                session.nextPingAt = now + TimeUnit.SECONDS.toNanos(25);
            }
        }
    }

    public void sendToUsers(Collection<String> userIds, RealtimeServerMessage message) {
        // The copy gives constant-time membership checks. Set.copyOf throws on null elements.
        Set<String> recipients = Set.copyOf(userIds);
        // Encoded once and the same frame is shared by every matching session.
        RealtimeMessageSender.Frame frame = RealtimeMessageSender.Frame.of(codec.encode(message));
        for (RealtimeSession session : active.values()) {
            if (recipients.contains(session.userId)) {
                offer(session, frame);
            }
        }
    }

    public void broadcast(String topic, RealtimeServerMessage message) {
        RealtimeMessageSender.Frame frame = RealtimeMessageSender.Frame.of(codec.encode(message));
        for (RealtimeSession session : active.values()) {
            if (session.topics.contains(topic)) {
                offer(session, frame);
            }
        }
    }

    private void offer(RealtimeSession session, RealtimeServerMessage message) {
        offer(session, RealtimeMessageSender.Frame.of(codec.encode(message)));
    }

    /**
     * Every outbound path checks authorization first, so an expired session is closed instead of
     * receiving data.
     */
    private void offer(RealtimeSession session, RealtimeMessageSender.Frame frame) {
        if (isAuthorizationExpired(session)) {
            requestClose(session, 4012, "authorization expired");
            return;
        }
        // A false return from enqueue means the queue rejected the frame. The callback covers a
        // later write failure, and both close with 4010.
        if (!sender.enqueue(session, frame, () -> requestClose(session, 4010, "write unavailable"))) {
            requestClose(session, 4010, "slow consumer");
        }
    }

    public long rejectedTaskCount() {
        return rejectedTasks.get();
    }

    public PresenceSnapshot presence() {
        // Copies active once so the user and connection counts come from the same view.
        var sessions = List.copyOf(active.values());
        return new PresenceSnapshot(
                Math.toIntExact(sessions.stream().map(item -> item.userId).distinct().count()),
                sessions.size(),
                nodeId,
                Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
        );
    }

    public void requestClose(WebSocketSession transport, int code, String reason) {
        RealtimeSession session = transports.get(transport.getId());
        if (session != null) {
            requestClose(session, code, reason);
        }
    }

    /**
     * The first call wins. Its code and reason become the close status and later calls return
     * early. Queued frames are discarded and the credential is dropped before the transport close
     * is scheduled.
     */
    private void requestClose(RealtimeSession session, int code, String reason) {
        synchronized (session) {
            if (session.closed) {
                return;
            }
            session.closed = true;
            session.closeStatus = new CloseStatus(code, reason);
        }
        synchronized (active) {
            // The two-argument remove only deletes the entry if it still maps to this session, not
            // a replacement registered under the same key.
            active.remove(session.instanceKey, session);
        }
        sender.discardQueued(session);
        session.forgetCredential();
        scheduleClose(session);
    }

    private void scheduleClose(RealtimeSession session) {
        synchronized (session) {
            // At most one close task runs at a time and at most 3 attempts are made. maintain
            // calls this again for closed sessions, which provides the retries.
            if (session.terminated || session.closeRunning || session.closeAttempts >= 3) {
                return;
            }
            session.closeRunning = true;
        }
        if (!submitMaintenance(() -> {
            try {
                synchronized (session) {
                    session.closeAttempts++;
                }
                session.transport.close(session.closeStatus);
            } catch (Exception exception) {
                log.warn("Realtime close failed: {}", exception.getClass().getSimpleName());
            } finally {
                synchronized (session) {
                    session.closeRunning = false;
                }
            }
        })) {
            synchronized (session) {
                session.closeRunning = false;
            }
        }
    }

    public void terminated(WebSocketSession transport) {
        RealtimeSession session = transports.get(transport.getId());
        if (session == null) {
            return;
        }
        // Called first so a transport that ends without a prior close still leaves active and has
        // its queue discarded.
        requestClose(session, 1000, "transport terminated");
        synchronized (session) {
            // Only the first termination removes the entry and releases the slot.
            if (session.terminated) {
                return;
            }
            session.terminated = true;
        }
        transports.remove(transport.getId(), session);
        session.reservation.close();
    }

    private boolean isAuthorizationExpired(RealtimeSession session) {
        synchronized (session) {
            // Expired once the credential expiry time is reached, or when 30 s have passed since
            // the last successful verification.
            return !Instant.now().isBefore(session.authExpiresAt)
                    || System.nanoTime() - session.lastVerifiedAt >= VERIFY_DEADLINE;
        }
    }

    /**
     * Reads each session's state under its lock and then acts outside the lock. For example, the
     * ping id is stored before the ping is sent, so a quick pong can match it.
     */
    public void maintain() {
        long now = System.nanoTime();
        for (RealtimeSession session : transports.values()) {
            boolean closed;
            synchronized (session) {
                closed = session.closed;
            }
            if (closed) {
                scheduleClose(session);
                continue;
            }
            if (isAuthorizationExpired(session)) {
                requestClose(session, 4012, "authorization expired");
                continue;
            }
            String pingId = null;
            boolean heartbeatExpired;
            boolean verify;
            synchronized (session) {
                heartbeatExpired = now - session.lastPongAt >= PONG_TIMEOUT;
                // The verifying flag keeps one credential check in flight per session. It is reset
                // here if submission fails, and otherwise by verify itself.
                verify = !session.verifying && now >= session.nextVerifyAt;
                if (verify) {
                    session.verifying = true;
                }
                if (now >= session.nextPingAt && session.pendingPingId == null) {
                    pingId = UUID.randomUUID().toString();
                    session.pendingPingId = pingId;
                }
            }
            if (heartbeatExpired) {
                requestClose(session, 4011, "heartbeat timeout");
                continue;
            }
            if (verify && !submitMaintenance(() -> verify(session))) {
                synchronized (session) {
                    session.verifying = false;
                }
            }
            if (pingId != null) {
                offer(session, new RealtimeServerMessage(1, pingId, "heartbeat.ping", Map.of()));
            }
        }
        // Presence is considered at most every 5 s and broadcast to presence subscribers only when
        // user or connection counts changed.
        if (now - lastPresenceAt >= TimeUnit.SECONDS.toNanos(5)) {
            lastPresenceAt = now;
            PresenceSnapshot snapshot = presence();
            if (snapshot.onlineUsers() != lastOnlineUsers
                    || snapshot.onlineConnections() != lastOnlineConnections) {
                lastOnlineUsers = snapshot.onlineUsers();
                lastOnlineConnections = snapshot.onlineConnections();
                broadcast("presence", RealtimeServerMessage.create("presence.snapshot", snapshot));
            }
        }
    }

    private void verify(RealtimeSession session) {
        try {
            // The verifier runs outside the session lock. The deadline is rechecked afterwards
            // because a slow check may have let it pass.
            RealtimeCredentialVerifier.VerifiedIdentity identity = verifier.verify(session.accessToken());
            synchronized (session) {
                if (session.closed) {
                    return;
                }
                if (System.nanoTime() - session.lastVerifiedAt >= VERIFY_DEADLINE) {
                    throw new BadCredentialsException("Authorization check expired");
                }
                // Closing is triggered by a different user id, or by loss of the presence
                // permission on a session subscribed to presence.
                if (!identity.userId().equals(session.userId)
                        || (session.topics.contains("presence") && !identity.presenceAllowed())) {
                    throw new AccessDeniedException("Authorization changed");
                }
                session.lastVerifiedAt = System.nanoTime();
                session.nextVerifyAt = session.lastVerifiedAt + TimeUnit.SECONDS.toNanos(15);
            }
        } catch (Exception exception) {
            requestClose(session, 4001, "credential revoked");
        } finally {
            synchronized (session) {
                session.verifying = false;
            }
        }
    }

    public boolean submitMaintenance(Runnable task) {
        try {
            maintenance.execute(task);
            return true;
        } catch (RejectedExecutionException exception) {
            // Every rejection is counted. The compare-and-set lets only one thread log per
            // 10-second interval.
            long rejected = rejectedTasks.incrementAndGet();
            long now = System.nanoTime();
            long previous = lastRejectionWarning.get();
            if (now - previous > TimeUnit.SECONDS.toNanos(10)
                    && lastRejectionWarning.compareAndSet(previous, now)) {
                log.warn(
                        "Realtime maintenance queue full: rejected={}, transports={}",
                        rejected,
                        transports.size()
                );
            }
            return false;
        }
    }

    public boolean isStopping() {
        return stopping.get();
    }

    @PreDestroy
    public void shutdown() {
        // Set before closing sessions, so reserve and register refuse new connections from this
        // point on.
        stopping.set(true);
        for (RealtimeSession session : transports.values()) {
            requestClose(session, 1001, "server shutdown");
        }
    }
}
