/*
 * Issues, validates, rotates and revokes opaque tokens backed by Redis. Each session is a JSON
 * record under auth:session:{id}, plus index keys auth:access:{digest} and auth:refresh:{digest}
 * that hold the id, where each digest is the SHA-256 of a raw token that only the client keeps.
 * create builds a record and calls issue; authenticate follows the access index to the record;
 * refresh consumes the refresh index and calls issue again with the same session id; revokeSession
 * deletes the record and both indexes.
 */
package com.talvero.common.security.session;

import com.talvero.common.constant.SecurityConstants;
import com.talvero.common.exception.TokenInvalidException;
import com.talvero.common.result.ResultCode;
import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.security.model.TokenPair;
import com.talvero.common.security.token.SecureTokenGenerator;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Service;

import tools.jackson.databind.json.JsonMapper;

/**
 * Redis 中的登录会话。会话记录保存当前访问令牌与刷新令牌的摘要，
 * 两个索引键由摘要指向会话 ID；刷新后旧令牌的摘要不再匹配。
 */
@Service
@RequiredArgsConstructor
public class SessionService {

    /**
     * The record and refresh index live 7 days and the access index 2 hours, so every refresh
     * renews the whole session for another 7 days.
     */
    private static final Duration ACCESS_TTL = Duration.ofHours(2);
    private static final Duration REFRESH_TTL = Duration.ofDays(7);
    private static final String SESSION_KEY = "auth:session:";
    private static final String ACCESS_KEY = "auth:access:";
    private static final String REFRESH_KEY = "auth:refresh:";

    private final StringRedisTemplate redis;
    private final JsonMapper jsonMapper;

    /**
     * 本模块自有登录（密码、短信、小程序）
     */
    public TokenPair create(Authentication authentication) {
        return create(authentication, LoginContext.local());
    }

    public TokenPair create(Authentication authentication, LoginContext loginContext) {
        // The principal must be SecurityUserDetails; any other principal type fails this cast with
        // ClassCastException.
        SecurityUserDetails user = (SecurityUserDetails) authentication.getPrincipal();
        // ROLE_PREFIX is stripped so the stored roles are bare codes;
        // AuthenticatedSession.toAuthentication adds it back.
        Set<String> roles = user.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .map(authority -> StringUtils.removeStart(authority, SecurityConstants.ROLE_PREFIX))
                .collect(Collectors.toUnmodifiableSet());
        // The new session starts with null digests and expiry; issue fills them before anything is
        // written.
        return issue(new StoredSession(UUID.randomUUID().toString(), user.getUserId(), roles, loginContext,
                null, null, null));
    }

    public AuthenticatedSession authenticate(String accessToken) {
        if (StringUtils.isBlank(accessToken)) {
            throw new TokenInvalidException(ResultCode.ACCESS_TOKEN_INVALID);
        }
        String digest = SecureTokenGenerator.digest(accessToken);
        StoredSession session;
        try {
            session = load(redis.opsForValue().get(ACCESS_KEY + digest));
        } catch (DataAccessException e) {
            throw new AuthenticationServiceException("会话存储不可用", e);
        }
        // The record must still name this digest, so an access token from before a refresh fails
        // even if its index key survives; expiry is checked here too because the record outlives
        // the 2-hour index.
        if (session == null || !digest.equals(session.accessDigest())
                || !Instant.now().isBefore(session.accessExpiresAt())) {
            throw new TokenInvalidException(ResultCode.ACCESS_TOKEN_INVALID);
        }
        return new AuthenticatedSession(session.id(), new AuthenticatedSession.Principal(session.userId(), session.roles()),
                session.context(), session.accessExpiresAt());
    }

    /**
     * 刷新令牌只能使用一次：取出即删除，随后旧访问令牌也失效
     */
    public TokenPair refresh(String refreshToken) {
        if (StringUtils.isBlank(refreshToken)) {
            throw new TokenInvalidException(ResultCode.REFRESH_TOKEN_INVALID);
        }
        String digest = SecureTokenGenerator.digest(refreshToken);
        // getAndDelete removes the refresh index in one step, so a second use of the same refresh
        // token finds nothing.
        StoredSession session = load(redis.opsForValue().getAndDelete(REFRESH_KEY + digest));
        // An index left from an older token pair no longer matches the record's refreshDigest and
        // is rejected.
        if (session == null || !digest.equals(session.refreshDigest())) {
            throw new TokenInvalidException(ResultCode.REFRESH_TOKEN_INVALID);
        }
        // Deleting the previous access index makes the old access token stop working immediately
        // instead of at its own expiry.
        redis.delete(ACCESS_KEY + session.accessDigest());
        return issue(session);
    }

    public void revokeSession(String sessionId) {
        // The record is removed first, so any index that remains is useless because load then
        // finds no record.
        String json = redis.opsForValue().getAndDelete(SESSION_KEY + sessionId);
        if (json == null) {
            return;
        }
        StoredSession session = jsonMapper.readValue(json, StoredSession.class);
        redis.delete(List.of(ACCESS_KEY + session.accessDigest(), REFRESH_KEY + session.refreshDigest()));
    }

    private StoredSession load(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        String json = redis.opsForValue().get(SESSION_KEY + sessionId);
        return json == null ? null : jsonMapper.readValue(json, StoredSession.class);
    }

    private TokenPair issue(StoredSession previous) {
        String accessToken = SecureTokenGenerator.generate();
        String refreshToken = SecureTokenGenerator.generate();
        StoredSession session = new StoredSession(previous.id(), previous.userId(), previous.roles(), previous.context(),
                SecureTokenGenerator.digest(accessToken), SecureTokenGenerator.digest(refreshToken),
                Instant.now().plus(ACCESS_TTL));
        // The record is written before the indexes, so a request that finds a new index also finds
        // the record it points to.
        redis.opsForValue().set(SESSION_KEY + session.id(), jsonMapper.writeValueAsString(session), REFRESH_TTL);
        redis.opsForValue().set(ACCESS_KEY + session.accessDigest(), session.id(), ACCESS_TTL);
        redis.opsForValue().set(REFRESH_KEY + session.refreshDigest(), session.id(), REFRESH_TTL);
        // tokenType is the bearer prefix constant without surrounding spaces, and expiresIn is
        // 7200, the 2-hour access TTL in seconds.
        return new TokenPair(accessToken, refreshToken, SecurityConstants.BEARER_TOKEN_PREFIX.trim(), ACCESS_TTL.toSeconds());
    }

    /**
     * Redis 中的会话记录，只含令牌摘要
     */
    record StoredSession(String id, String userId, Set<String> roles, LoginContext context,
                         String accessDigest, String refreshDigest, Instant accessExpiresAt) {
    }
}
