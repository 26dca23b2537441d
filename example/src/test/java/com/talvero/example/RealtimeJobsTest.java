/*
 * Tests realtime tickets and WebSocket connections against the running server with the JDK
 * WebSocket client. Each test logs in seeded users, asks RealtimeTicketService for a ticket naming
 * its topics, and connects with that ticket in the query string and an Origin header. Client
 * queues every complete text frame as JSON so await can pick frames by type. Messages are
 * published through RealtimeService, and the frames each client receives show what reached it.
 * Clients a test opened are aborted afterwards, and the licence is made valid again.
 */
package com.talvero.example;

import com.talvero.common.support.realtime.RealtimeService;
import com.talvero.common.support.realtime.RealtimeSessionManager;
import com.talvero.common.support.realtime.model.CreateRealtimeTicketRequest;
import com.talvero.common.support.realtime.security.RealtimeTicketService;

import java.net.URI;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.test.util.ReflectionTestUtils;

import tools.jackson.databind.JsonNode;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.fail;

/**
 * Jobs 11, 12 and 13: realtime tickets, the WebSocket connection and publishing through the Redis bus.
 */
class RealtimeJobsTest extends ExampleTestSupport {

    /**
     * The accepted browser origin; any other origin is refused with 403.
     */
    static final String ORIGIN = "http://127.0.0.1:5173";

    @Autowired
    RealtimeTicketService tickets;
    @Autowired
    RealtimeService realtime;
    @Autowired
    RealtimeSessionManager sessions;

    /**
     * Holds every client a test opened, so they can be aborted even after a failed assertion.
     */
    final List<Client> clients = new ArrayList<>();

    @AfterEach
    void closeClients() {
        license.valid = true;
        clients.forEach(client -> client.socket.abort());
    }

    @Test
    void ticketsAreIssuedAndPresenceNeedsTheRight() {
        String user = token("user");
        // 43 unpadded URL-safe base64 characters hold 32 bytes.
        assertThat(ticket(user, "notice", "dict")).matches("[A-Za-z0-9_-]{43}");
        // USER's permissions don't allow the presence topic, while admin's and ops's do; with the
        // licence off, even a plain ticket is refused.
        assertThatThrownBy(() -> ticket(user, "notice", "presence")).isInstanceOf(AccessDeniedException.class);
        assertThat(ticket(token("admin"), "notice", "presence")).isNotBlank();
        assertThat(ticket(token("ops"), "notice", "presence")).isNotBlank();
        license.valid = false;
        assertThatThrownBy(() -> ticket(user, "notice")).isInstanceOf(BadCredentialsException.class);
    }

    @Test
    void connectionChecksOriginAndTicketAndHeartbeat() throws Exception {
        String access = token("user");
        String ticket = ticket(access, "notice");
        // The foreign origin is refused at the handshake without using up the ticket, which still
        // connects below.
        assertThat(refusal(ticket, "http://evil.example")).isEqualTo(403);
        Client client = connect(ticket, ORIGIN);
        assertThat(await(client, "connection.ready").path("payload").path("heartbeatTimeoutMs").asInt()).isEqualTo(60000);
        // The ticket already opened a connection, so a second use gets 401.
        assertThat(refusal(ticket, ORIGIN)).isEqualTo(401);

        // The first ping is due 25 s after connect; the test brings it forward instead of waiting.
        Map<?, ?> transports = (Map<?, ?>) ReflectionTestUtils.getField(sessions, "transports");
        transports.values().forEach(session -> ReflectionTestUtils.setField(session, "nextPingAt", System.nanoTime()));
        String pingId = await(client, "heartbeat.ping").path("id").asString();
        // The correct pong and one with an unknown pingId both leave the socket open, since the
        // broadcast still arrives.
        client.send("{\"version\":1,\"type\":\"heartbeat.pong\",\"payload\":{\"pingId\":\"" + pingId + "\"}}");
        client.send("{\"version\":1,\"type\":\"heartbeat.pong\",\"payload\":{\"pingId\":\"x\"}}");
        realtime.broadcast("notice", "notice.created", Map.of("title", "still open"));
        assertThat(await(client, "notice.created").path("payload").path("title").asString()).isEqualTo("still open");
        assertThat(client.closed).isNotDone();

        // A version given as a string breaks the protocol and closes the socket with 1008, the
        // WebSocket policy-violation code.
        client.send("{\"version\":\"1\",\"type\":\"heartbeat.pong\",\"payload\":{\"pingId\":\"x\"}}");
        assertThat(client.closed.get(5, TimeUnit.SECONDS)).isEqualTo(1008);
    }

    @Test
    void revokingTheLoginSessionClosesTheSocket() throws Exception {
        String access = token("user");
        Client client = connect(ticket(access, "notice"), ORIGIN);
        await(client, "connection.ready");
        sessionService.revokeSession(sessionService.authenticate(access).id());
        // Revoking the login session behind the ticket closes the socket with 4001; the 25 s wait
        // allows the close to come some time after the revoke.
        assertThat(client.closed.get(25, TimeUnit.SECONDS)).isEqualTo(4001);
    }

    @Test
    void broadcastsAndUserBatchesTravelThroughTheBus() throws Exception {
        Client user = connect(ticket(token("user"), "notice"), ORIGIN);
        Client admin = connect(ticket(token("admin"), "notice"), ORIGIN);
        await(user, "connection.ready");
        await(admin, "connection.ready");

        realtime.broadcast("notice", "notice.created", Map.of("title", "hello"));
        assertThat(await(user, "notice.created").path("payload").path("title").asString()).isEqualTo("hello");
        assertThat(await(admin, "notice.created").path("payload").path("title").asString()).isEqualTo("hello");

        // The id supplier answers user 2 for an empty cursor and nothing after that, so only the
        // user's client gets the personal message.
        realtime.sendBatches("notice.personal", Map.of("n", 1), (after, limit) -> after.isEmpty() ? List.of("2") : List.of());
        assertThat(await(user, "notice.personal").path("payload").path("n").asInt()).isEqualTo(1);
        // A later broadcast marks the end: the admin must see it without the personal message first.
        realtime.broadcast("notice", "notice.marker", Map.of());
        // Polled directly, not through await, because await would skip a stray personal frame
        // instead of failing.
        JsonNode next = admin.frames.poll(10, TimeUnit.SECONDS);
        assertThat(next).isNotNull();
        assertThat(next.path("type").asString()).isEqualTo("notice.marker");
    }

    @Test
    void presenceSubscribersReceiveSnapshots() throws Exception {
        // Only a presence ticket receives snapshots; admin may request one, as the first test
        // shows.
        Client admin = connect(ticket(token("admin"), "notice", "presence"), ORIGIN);
        await(admin, "connection.ready");
        // Counts are sampled every 5 s; a second connection makes sure they differ from the last snapshot.
        await(connect(ticket(token("ops"), "notice"), ORIGIN), "connection.ready");
        JsonNode snapshot = await(admin, "presence.snapshot").path("payload");
        // One user can hold several connections, so users never exceed connections.
        assertThat(snapshot.path("onlineUsers").asInt()).isPositive()
                .isLessThanOrEqualTo(snapshot.path("onlineConnections").asInt());
        assertThat(snapshot.path("nodeId").asString()).isNotBlank();
    }

    String token(String username) {
        // Relies on each seed user's password being the username plus a fixed suffix, as
        // InMemoryUserDirectory sets them.
        return login(username, username + "123").accessToken();
    }

    String ticket(String accessToken, String... topics) {
        return tickets.create(accessToken, new CreateRealtimeTicketRequest(
                "test-" + UUID.randomUUID(), "web", Set.of(topics))).ticket();
    }

    Client connect(String ticket, String origin) throws Exception {
        Client client = new Client();
        // The 10 s bound turns a hung handshake into a failure; the client is kept for cleanup
        // only once the handshake succeeds.
        client.socket = http.newWebSocketBuilder().header("Origin", origin).buildAsync(URI.create(
                "ws://127.0.0.1:" + port + "/api/v1/realtime/ws?ticket=" + ticket), client).get(10, TimeUnit.SECONDS);
        clients.add(client);
        return client;
    }

    int refusal(String ticket, String origin) throws Exception {
        try {
            connect(ticket, origin);
        } catch (ExecutionException e) {
            // A refused handshake arrives as an ExecutionException wrapping
            // WebSocketHandshakeException, which carries the HTTP status. Other errors are
            // rethrown, and a successful connect fails the test.
            if (e.getCause() instanceof WebSocketHandshakeException refused) return refused.getResponse().statusCode();
            throw e;
        }
        return fail("handshake was not refused");
    }

    static JsonNode await(Client client, String type) throws InterruptedException {
        // One 15 s deadline covers the whole search; frames of other types are dropped along the
        // way, so later awaits can't see them.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        for (JsonNode frame; (frame = client.frames.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (type.equals(frame.path("type").asString())) return frame;
        }
        return fail("no " + type + " within 15 s");
    }

    static class Client implements WebSocket.Listener {
        /**
         * Filled on the WebSocket client's thread and drained by the test thread, hence a blocking
         * queue.
         */
        final BlockingQueue<JsonNode> frames = new LinkedBlockingQueue<>();
        /**
         * Completes with the close code, or exceptionally on a transport error.
         */
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Collects the fragments of one message; the last fragment triggers parsing and resets it.
         */
        final StringBuilder text = new StringBuilder();
        WebSocket socket;

        void send(String frame) throws Exception {
            socket.sendText(frame, true).get(5, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                frames.add(json(text.toString()));
                text.setLength(0);
            }
            // The JDK client delivers messages only on request, so each callback asks for one
            // more; without it the listener would stall after the first message.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closed.completeExceptionally(error);
        }
    }
}
