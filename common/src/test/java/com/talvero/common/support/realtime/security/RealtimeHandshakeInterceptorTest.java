/*
 * Tests RealtimeHandshakeInterceptor's checks before a WebSocket upgrade. The query must hold
 * exactly one ticket, and a slot is reserved from a real RealtimeSessionManager. The ticket is
 * consumed through the mocked RealtimeTicketService, and the Origin must be same-origin or on the
 * allowed list. On success the verified ticket and the reservation go into the handshake
 * attributes; refusals set 401, 403 or 503 and return any slot taken. A bad query or a full node
 * never reaches the ticket service, and afterHandshake keeps the slot only for a 101 response.
 */
package com.talvero.common.support.realtime.security;

import static org.assertj.core.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.talvero.common.support.realtime.RealtimeSessionManager;
import com.talvero.common.support.realtime.config.RealtimeProperties;
import com.talvero.common.support.realtime.security.RealtimeTicketService.TicketGrant;
import com.talvero.common.support.realtime.security.RealtimeTicketService.VerifiedTicket;

import java.time.Instant;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.springframework.http.server.*;
import org.springframework.mock.web.*;
import org.springframework.security.access.AccessDeniedException;

class RealtimeHandshakeInterceptorTest {
    private final RealtimeTicketService tickets = mock(RealtimeTicketService.class);
    /**
     * Nulls suffice here because these tests use only the manager's slot reservations.
     */
    private final RealtimeSessionManager manager = new RealtimeSessionManager(null, null, null, null);
    private final RealtimeProperties properties = new RealtimeProperties();
    private final RealtimeHandshakeInterceptor interceptor = new RealtimeHandshakeInterceptor(tickets, manager, properties);
    /**
     * One attributes map serves every handshake in a test, so entries from earlier calls stay in
     * it.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    /**
     * Both are reassigned on each handshake, so status checks always read the latest response.
     */
    private MockHttpServletRequest request;
    private MockHttpServletResponse response;

    private boolean handshake(String origin, String query) {
        request = new MockHttpServletRequest("GET", "/realtime");
        request.setQueryString(query);
        if (origin != null) request.addHeader("Origin", origin);
        response = new MockHttpServletResponse();
        return interceptor.beforeHandshake(new ServletServerHttpRequest(request),
                new ServletServerHttpResponse(response), null, attributes);
    }

    private void ticket(String platform) {
        // The platform decides whether an Origin header is required, and Instant.MAX keeps the
        // ticket from expiring.
        var grant = new TicketGrant("a", "u", "i", platform, Set.of(), 0);
        when(tickets.consume("t")).thenReturn(new VerifiedTicket(grant, Instant.MAX));
    }

    /**
     * Counts the remaining slots by reserving until null. This uses them up, so it belongs only at
     * the end of a test.
     */
    private int freeSlots() {
        int free = 0;
        while (manager.reserve() != null) free++;
        return free;
    }

    @Test
    void originMustBeSameOrAllowedAndRefusalReservesNothing() {
        properties.setAllowedOrigins(List.of("https://app.example"));
        ticket("web");
        assertThat(handshake("https://app.example", "ticket=t")).isTrue();
        assertThat(attributes).containsKey(RealtimeHandshakeInterceptor.TICKET);
        // The reservation is stored on the servlet request and in the handshake attributes as the
        // same object.
        assertThat(request.getAttribute(RealtimeHandshakeInterceptor.RESERVATION))
                .isSameAs(attributes.get(RealtimeHandshakeInterceptor.RESERVATION));

        // An Origin that is neither same-origin nor allowed gets 403 without consuming the ticket,
        // which is why consume runs only twice.
        assertThat(handshake("http://evil.example", "ticket=t")).isFalse();
        assertThat(response.getStatus()).isEqualTo(403);
        // MockHttpServletRequest defaults to host localhost on port 80, so this Origin counts as
        // same-origin although it is not on the allowed list.
        assertThat(handshake("http://localhost", "ticket=t")).as("same origin").isTrue();
        // The two accepted handshakes still hold their slots, and the refused one released its
        // slot, leaving 498 of 500.
        assertThat(freeSlots()).isEqualTo(498);
        verify(tickets, times(2)).consume("t");
    }

    @Test
    void queryMustBeExactlyOneTicket() {
        // Extra parameters, a duplicated ticket and a missing query all give 401 without any
        // ticket lookup.
        for (String query : new String[] {"ticket=a&x=1", "ticket=a&ticket=b", null}) {
            assertThat(handshake(null, query)).isFalse();
            assertThat(response.getStatus()).isEqualTo(401);
        }
        verifyNoInteractions(tickets);
        assertThat(freeSlots()).isEqualTo(500);
    }

    @Test
    void fullNodeAnswers503WithoutConsumingTheTicket() {
        // With all 500 slots taken, the node answers 503 before the ticket is consumed, so the
        // ticket is not spent.
        for (int i = 0; i < 500; i++) manager.reserve();
        assertThat(handshake(null, "ticket=t")).isFalse();
        assertThat(response.getStatus()).isEqualTo(503);
        verifyNoInteractions(tickets);
    }

    @Test
    void consumeFailuresMapToStatusAndRelease() {
        // An AccessDeniedException from consume maps to 403 and an IllegalStateException to 503;
        // both release their slot.
        when(tickets.consume("t")).thenThrow(new AccessDeniedException("x"), new IllegalStateException("down"));
        assertThat(handshake(null, "ticket=t")).isFalse();
        assertThat(response.getStatus()).isEqualTo(403);
        assertThat(handshake(null, "ticket=t")).isFalse();
        assertThat(response.getStatus()).isEqualTo(503);
        assertThat(freeSlots()).isEqualTo(500);
    }

    @Test
    void webTicketNeedsOriginAndOnlyAnUpgradeKeepsTheSlot() {
        ticket("web");
        // A web ticket without an Origin header is refused with 403, even though it has already
        // been consumed.
        assertThat(handshake(null, "ticket=t")).isFalse();
        assertThat(response.getStatus()).isEqualTo(403);
        ticket("app");
        // An app ticket needs no Origin. A 101 status in afterHandshake keeps the slot, while 200
        // means no upgrade happened and releases it, leaving 499.
        for (int status : new int[] {101, 200}) {
            assertThat(handshake(null, "ticket=t")).isTrue();
            response.setStatus(status);
            interceptor.afterHandshake(new ServletServerHttpRequest(request), new ServletServerHttpResponse(response), null, null);
        }
        assertThat(freeSlots()).isEqualTo(499);
    }
}
