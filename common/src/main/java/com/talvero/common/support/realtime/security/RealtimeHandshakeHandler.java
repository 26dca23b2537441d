/*
 * Completes the WebSocket upgrade for requests the interceptor has admitted. determineUser names
 * the principal after the ticket's user id, taken from the attribute the interceptor stored.
 * handshake wraps the default upgrade so that a failed or throwing upgrade gives back the
 * connection slot the interceptor reserved.
 */
package com.talvero.common.support.realtime.security;

import com.talvero.common.support.realtime.RealtimeSessionManager;

import java.security.Principal;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

@Component
@ConditionalOnProperty(name = "realtime.enabled", havingValue = "true", matchIfMissing = true)
public class RealtimeHandshakeHandler extends DefaultHandshakeHandler {

    @Override
    protected Principal determineUser(ServerHttpRequest request, WebSocketHandler handler, Map<String, Object> attributes) {
        RealtimeTicketService.VerifiedTicket ticket =
                (RealtimeTicketService.VerifiedTicket) attributes.get(RealtimeHandshakeInterceptor.TICKET);
        // getName reads the user id from the captured ticket on each call.
        return () -> ticket.grant().userId();
    }

    // Releases the connection reservation when the upgrade does not succeed.
    public boolean handshake(ServerHttpRequest request, ServerHttpResponse response,
                             WebSocketHandler wsHandler, Map<String, Object> attributes) {
        boolean upgraded = false;
        try {
            // If this throws, upgraded stays false, so the finally block still releases the slot
            // before the exception propagates.
            upgraded = doHandshake(request, response, wsHandler, attributes);
            return upgraded;
        } finally {
            if (!upgraded) {
                RealtimeSessionManager.Reservation reservation =
                        (RealtimeSessionManager.Reservation) attributes.get(RealtimeHandshakeInterceptor.RESERVATION);
                // The reservation is absent when the interceptor stored none. The interceptor's
                // afterHandshake may also close this same reservation.
                if (reservation != null) reservation.close();
            }
        }
    }
}
