/*
 * Issues and redeems short-lived, single-use connection tickets kept in Redis. create verifies the
 * access token and topics, then stores a JSON TicketGrant, access token included, under a
 * digest-based key. consume fetches and deletes that entry in one script and then rechecks expiry,
 * the credential, the user id and presence permission. The ticket is spent before those checks, so
 * it is gone even when they fail.
 */
package com.talvero.common.support.realtime.security;

import com.talvero.common.security.token.SecureTokenGenerator;
import com.talvero.common.support.realtime.model.CreateRealtimeTicketRequest;
import com.talvero.common.support.realtime.model.RealtimeTicketResponse;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;

import tools.jackson.databind.json.JsonMapper;

@Service
@ConditionalOnProperty(name = "realtime.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
public class RealtimeTicketService {

    /**
     * This one value sets both the Redis key TTL and the expiry embedded in the grant.
     */
    private static final Duration TICKET_TTL = Duration.ofSeconds(30);
    // Atomic get-and-delete so a ticket can be consumed only once.
    private static final DefaultRedisScript<String> CONSUME = new DefaultRedisScript<>(
            "local v=redis.call('GET',KEYS[1]); if v then redis.call('DEL',KEYS[1]); end; return v",
            String.class);
    private final StringRedisTemplate redis;
    private final RealtimeCredentialVerifier verifier;
    private final JsonMapper mapper = JsonMapper.builder().build();

    public RealtimeTicketResponse create(String accessToken, CreateRealtimeTicketRequest request) {
        RealtimeCredentialVerifier.VerifiedIdentity identity = verifier.verify(accessToken);
        checkTopics(request.topics(), identity.presenceAllowed());
        String ticket = SecureTokenGenerator.generate();
        TicketGrant grant = new TicketGrant(accessToken, identity.userId(), request.clientInstanceId(),
                request.platform(), request.topics(), Instant.now().plus(TICKET_TTL).toEpochMilli());
        redis.opsForValue().set(key(ticket), mapper.writeValueAsString(grant), TICKET_TTL);
        return new RealtimeTicketResponse(ticket);
    }

    public VerifiedTicket consume(String ticket) {
        // A malformed ticket is rejected before any Redis call.
        if (ticket == null || !ticket.matches("[A-Za-z0-9_-]{43,256}")) throw invalid();
        // The script returns null when the key is absent, so a second consume of the same ticket
        // fails here.
        String json = redis.execute(CONSUME, List.of(key(ticket)));
        if (json == null) throw invalid();
        TicketGrant grant = mapper.readValue(json, TicketGrant.class);
        // The check is inclusive: expiresAtMillis equal to the current time already fails.
        if (grant.expiresAtMillis() <= System.currentTimeMillis()) throw invalid();
        // The stored token and license are checked again at connect time instead of relying on
        // their state at issue.
        var identity = verifier.verify(grant.accessToken());
        // The token must still belong to the user recorded when the ticket was issued.
        if (!grant.userId().equals(identity.userId())) throw invalid();
        // Presence permission is rechecked, and a loss raises AccessDeniedException, which the
        // interceptor maps to 403.
        checkTopics(grant.topics(), identity.presenceAllowed());
        return new VerifiedTicket(grant, identity.credentialExpiresAt());
    }

    private void checkTopics(Set<String> topics, boolean presenceAllowed) {
        if (topics.contains("presence") && !presenceAllowed)
            throw new AccessDeniedException("Presence topic forbidden");
    }

    /**
     * The Redis key uses a digest of the ticket, so the raw ticket never appears as a key name.
     */
    private String key(String ticket) { return "realtime:ticket:" + SecureTokenGenerator.digest(ticket); }
    private BadCredentialsException invalid() { return new BadCredentialsException("Invalid realtime ticket"); }

    public record TicketGrant(String accessToken, String userId, String clientInstanceId, String platform,
                              Set<String> topics, long expiresAtMillis) {
        /**
         * The grant always holds an immutable copy of topics, including after JSON
         * deserialization.
         */
        public TicketGrant { topics = Set.copyOf(topics); }

        @Override
        public String toString() {
            // The output is redacted so the embedded access token is not printed.
            return "TicketGrant[REDACTED]";
        }
    }

    /**
     * credentialExpiresAt comes from the fresh verification at consume time.
     */
    public record VerifiedTicket(TicketGrant grant, Instant credentialExpiresAt) {}
}
