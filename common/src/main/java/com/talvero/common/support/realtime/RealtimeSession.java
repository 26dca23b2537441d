/*
 * Holds the per-connection state of one realtime WebSocket: identity and topics from the ticket
 * grant, the outbound frame queue and its counters, heartbeat and re-verification times, and close
 * flags.
 */
package com.talvero.common.support.realtime;

import com.talvero.common.support.realtime.security.RealtimeTicketService;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

final class RealtimeSession {
    final WebSocketSession transport;
    final String userId;
    final String instanceKey;
    final RealtimeSessionManager.Reservation reservation;
    final ArrayDeque<RealtimeMessageSender.Frame> queue = new ArrayDeque<>();
    private String accessToken;
    final Set<String> topics;
    final Instant authExpiresAt;
    /**
     * Times are System.nanoTime values, meaningful only as differences. The first ping is due 25
     * seconds after creation.
     */
    long lastVerifiedAt = System.nanoTime();
    long lastPongAt = System.nanoTime();
    long nextPingAt = lastPongAt + TimeUnit.SECONDS.toNanos(25);
    String pendingPingId;
    /**
     * The first verification falls between 5 and 15 seconds after creation. It is randomized so
     * that sessions opened together are not verified together.
     */
    long nextVerifyAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
            + ThreadLocalRandom.current().nextLong(TimeUnit.SECONDS.toNanos(10));
    int bufferedBytes;
    int bufferedMessages;
    int inboundMessages;
    long inboundWindow = System.nanoTime();
    boolean draining;
    boolean closed;
    boolean terminated;
    boolean verifying;
    boolean closeRunning;
    int closeAttempts;
    CloseStatus closeStatus = CloseStatus.NORMAL;

    RealtimeSession(WebSocketSession transport, RealtimeTicketService.TicketGrant grant,
                    RealtimeSessionManager.Reservation reservation, Instant authExpiresAt) {
        this.transport = transport;
        userId = grant.userId();
        instanceKey = grant.userId() + ":" + grant.clientInstanceId();
        accessToken = grant.accessToken();
        topics = grant.topics();
        this.reservation = reservation;
        this.authExpiresAt = authExpiresAt;
    }

    /**
     * Token access is synchronized. forgetCredential sets the token to null, so later callers must
     * handle a null token.
     */
    synchronized String accessToken() { return accessToken; }
    synchronized void forgetCredential() { accessToken = null; }
    /**
     * Only the transport id is printed, so logging a session shows neither the token nor the user
     * id.
     */
    @Override public String toString() { return "RealtimeSession[transport=" + transport.getId() + "]"; }
}
