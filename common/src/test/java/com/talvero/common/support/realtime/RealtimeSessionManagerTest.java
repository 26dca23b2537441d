/*
 * Drives RealtimeSessionManager with a sender and an executor that run tasks inline, so sends and
 * closes are visible to Mockito as soon as register returns. Each connection first takes a slot
 * from reserve() and then hands the transport and verified ticket to register. Register either
 * sends connection.ready or closes the transport with a refusal status.
 */
package com.talvero.common.support.realtime;

import static org.assertj.core.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.talvero.common.support.realtime.protocol.RealtimeMessageCodec;
import com.talvero.common.support.realtime.security.RealtimeCredentialVerifier;
import com.talvero.common.support.realtime.security.RealtimeTicketService.TicketGrant;
import com.talvero.common.support.realtime.security.RealtimeTicketService.VerifiedTicket;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

class RealtimeSessionManagerTest {
    private final RealtimeSessionManager manager = new RealtimeSessionManager(
            new RealtimeMessageSender(Runnable::run), new RealtimeMessageCodec(),
            mock(RealtimeCredentialVerifier.class), Runnable::run);

    private WebSocketSession register(String id, String user, String instance) {
        WebSocketSession transport = mock(WebSocketSession.class);
        when(transport.getId()).thenReturn(id);
        var grant = new TicketGrant("token", user, instance, "web", Set.of(), Long.MAX_VALUE);
        manager.register(transport, new VerifiedTicket(grant, Instant.now().plusSeconds(600)), manager.reserve());
        return transport;
    }

    private static void verifyClosed(WebSocketSession transport, int code) throws Exception {
        // Matches on the close status code only, ignoring the reason text.
        verify(transport).close(argThat(status -> status.getCode() == code));
    }

    @Test
    void eightConnectionsPerUserAndReplacementIsExemptAndRefusalsNameTheirCause() throws Exception {
        List<WebSocketSession> open = new ArrayList<>();
        // Each connection gets a distinct instance id so none replaces another.
        for (int i = 0; i < 8; i++) open.add(register("t" + i, "u1", "i" + i));
        verify(open.get(0)).sendMessage(argThat(m -> m instanceof TextMessage text
                && text.getPayload().contains("\"connection.ready\"")));

        // A ninth connection for the same user under a new instance passes the per-user cap of
        // eight. It is closed with 1013 and never gets connection.ready.
        WebSocketSession ninth = register("t8", "u1", "i8");
        verifyClosed(ninth, 1013);
        verify(ninth, never()).sendMessage(any());
        // The cap counts per user, so another user's first connection is accepted.
        register("other", "u2", "i0");

        // Reusing instance i0 for u1 replaces the existing connection instead of adding one, so it
        // is allowed at the cap. The old transport is closed with 4009 and the new one stays open.
        WebSocketSession replacement = register("r0", "u1", "i0");
        verifyClosed(open.get(0), 4009);
        verify(replacement, never()).close(any());
        // 8 connections for u1 after the replacement plus 1 for u2 gives 9 connections across 2
        // users.
        assertThat(manager.presence().onlineConnections()).isEqualTo(9);
        assertThat(manager.presence().onlineUsers()).isEqualTo(2);

        manager.shutdown();
        // After shutdown, new registrations are refused with 1001.
        verifyClosed(register("late", "u3", "i0"), 1001);
    }

    @Test
    void reservationsAreCappedAt500AndReleasedOnce() {
        List<RealtimeSessionManager.Reservation> held = new ArrayList<>();
        // Once 500 reservations are outstanding, reserve returns null rather than blocking or
        // throwing.
        for (int i = 0; i < 500; i++) held.add(manager.reserve());
        assertThat(held).doesNotContainNull();
        assertThat(manager.reserve()).isNull();
        held.get(0).close();
        // Closing the same reservation twice frees exactly one slot; the second close changes
        // nothing, so one further reserve succeeds and the next fails.
        held.get(0).close();
        assertThat(manager.reserve()).isNotNull();
        assertThat(manager.reserve()).isNull();
    }
}
