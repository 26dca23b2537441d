/*
 * Bridges WebSocket container events to the session manager. After the handshake it moves the
 * verified ticket and slot reservation out of the session attributes and registers the connection.
 * The only inbound message it accepts is a text pong. Binary frames, undecodable text and
 * transport errors close the connection, and the container's close callback releases the session
 * in the manager.
 */
package com.talvero.common.support.realtime;

import com.talvero.common.support.realtime.protocol.RealtimeMessageCodec;
import com.talvero.common.support.realtime.security.RealtimeHandshakeInterceptor;
import com.talvero.common.support.realtime.security.RealtimeTicketService;

import jakarta.websocket.Session;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.adapter.NativeWebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
@ConditionalOnProperty(name = "realtime.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
public class RealtimeWebSocketHandler extends TextWebSocketHandler {
    private final RealtimeSessionManager sessions;
    private final RealtimeMessageCodec codec;

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        // On sessions backed by the standard WebSocket API, this sets the Tomcat blocking-send
        // timeout property to 5000 ms.
        if (session instanceof NativeWebSocketSession nativeSession) {
            Session delegate = nativeSession.getNativeSession(Session.class);
            if (delegate != null) {
                delegate.getUserProperties()
                        .put("org.apache.tomcat.websocket.BLOCKING_SEND_TIMEOUT", 5000L);
            }
        }
        // Removed rather than read, so the attributes no longer hold the ticket and reservation
        // once the manager owns them.
        var ticket = (RealtimeTicketService.VerifiedTicket) session
                .getAttributes()
                .remove(RealtimeHandshakeInterceptor.TICKET);
        var reservation = (RealtimeSessionManager.Reservation) session
                .getAttributes()
                .remove(RealtimeHandshakeInterceptor.RESERVATION);
        sessions.register(session, ticket, reservation);
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        try {
            // Any decode or handling failure closes the connection with 1008 instead of
            // propagating.
            sessions.handlePong(session, codec.decodePong(message.getPayload()));
        } catch (RuntimeException exception) {
            sessions.requestClose(session, 1008, "invalid protocol");
        }
    }

    @Override
    protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) {
        sessions.requestClose(session, 1008, "text messages required");
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) {
        sessions.requestClose(session, 1011, "transport error");
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        // Reached for every close, whatever its cause. This is where the manager frees the
        // connection slot.
        sessions.terminated(session);
    }
}
