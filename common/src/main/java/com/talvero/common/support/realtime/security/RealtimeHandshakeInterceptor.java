/*
 * Admits a WebSocket upgrade in a fixed order. It checks the origin, reserves a connection slot,
 * requires a single ticket parameter and consumes that ticket. It then stores the ticket and the
 * reservation for the handshake handler. Each failure after the reservation closes it and sets a
 * status: 403 for origin or topic denial, 401 for a bad ticket, 503 for no capacity or any other
 * error. afterHandshake releases the slot when the response did not switch protocols.
 */
package com.talvero.common.support.realtime.security;

import com.talvero.common.support.realtime.RealtimeSessionManager;
import com.talvero.common.support.realtime.config.RealtimeProperties;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.WebUtils;

@Component
@ConditionalOnProperty(name = "realtime.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
public class RealtimeHandshakeInterceptor implements HandshakeInterceptor {

    /**
     * Both keys are prefixed with the class name so they do not collide with other handshake
     * attributes, and the handshake handler reads them.
     */
    public static final String TICKET = RealtimeHandshakeInterceptor.class.getName() + ".ticket";
    public static final String RESERVATION = RealtimeHandshakeInterceptor.class.getName() + ".reservation";
    private final RealtimeTicketService tickets;
    private final RealtimeSessionManager sessions;
    private final RealtimeProperties properties;

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                   WebSocketHandler wsHandler, Map<String, Object> attributes) {
        String origin = request.getHeaders().getOrigin();
        // Requests with no Origin header or from the same origin skip this check. Any other origin
        // must equal a listed entry exactly, including scheme and port.
        if (origin != null && !WebUtils.isSameOrigin(request)
                && !properties.getAllowedOrigins().contains(origin)) {
            response.setStatusCode(HttpStatus.FORBIDDEN);
            return false;
        }
        // The slot is reserved before the ticket is touched, so a 503 for lack of capacity leaves
        // the ticket unconsumed.
        RealtimeSessionManager.Reservation reservation = sessions.reserve();
        if (reservation == null) {
            response.setStatusCode(HttpStatus.SERVICE_UNAVAILABLE);
            return false;
        }
        try {
            // The query must carry exactly one parameter: a single "ticket" value.
            MultiValueMap<String, String> params = UriComponentsBuilder.fromUri(request.getURI()).build().getQueryParams();
            // For example, ?ticket=a&x=1 fails on size, and ?ticket=a&ticket=b fails on value
            // count.
            if (params.size() != 1 || params.get("ticket") == null || params.get("ticket").size() != 1)
                throw new BadCredentialsException("Invalid ticket query");
            RealtimeTicketService.VerifiedTicket ticket = tickets.consume(params.getFirst("ticket"));
            // A web ticket needs a browser Origin header. The ticket is already consumed here, so
            // it cannot be retried.
            if (origin == null && "web".equals(ticket.grant().platform())) {
                response.setStatusCode(HttpStatus.FORBIDDEN);
                reservation.close();
                return false;
            }
            attributes.put(TICKET, ticket);
            attributes.put(RESERVATION, reservation);
            // afterHandshake gets no attributes map, so the reservation is also placed on the
            // servlet request for it to find.
            if (request instanceof ServletServerHttpRequest servlet)
                servlet.getServletRequest().setAttribute(RESERVATION, reservation);
            return true;
        } catch (AccessDeniedException e) {
            reservation.close();
            response.setStatusCode(HttpStatus.FORBIDDEN);
        } catch (BadCredentialsException e) {
            reservation.close();
            response.setStatusCode(HttpStatus.UNAUTHORIZED);
        } catch (Exception e) {
            reservation.close();
            response.setStatusCode(HttpStatus.SERVICE_UNAVAILABLE);
        }
        return false;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                               WebSocketHandler wsHandler, Exception exception) {
        // The check applies only to servlet requests. Any status other than 101 means the
        // connection never upgraded, so the reserved slot is returned.
        if (request instanceof ServletServerHttpRequest servlet
                && response instanceof ServletServerHttpResponse servletResponse
                && servletResponse.getServletResponse().getStatus() != HttpServletResponse.SC_SWITCHING_PROTOCOLS) {
            Object reserved = servlet.getServletRequest().getAttribute(RESERVATION);
            if (reserved instanceof RealtimeSessionManager.Reservation reservation) reservation.close();
        }
    }
}
