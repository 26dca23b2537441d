/*
 * Issues and redeems the one-time tickets that hand an OIDC login from the callback handler to the
 * frontend. issue stores the login context in Redis under a digest of a random ticket. It also
 * sets a random cookie value whose digest is stored alongside. consume needs the same ticket and a
 * request carrying that cookie, and it removes the entry atomically, so each ticket works once.
 */
package com.talvero.common.auth.oidc.service;

import com.talvero.common.auth.oidc.config.ConditionalOnOidcEnabled;
import com.talvero.common.auth.oidc.model.OidcTicketContext;
import com.talvero.common.exception.TokenInvalidException;
import com.talvero.common.result.ResultCode;
import com.talvero.common.security.session.LoginContext;
import com.talvero.common.security.token.SecureTokenGenerator;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.stereotype.Service;

import tools.jackson.databind.json.JsonMapper;

/**
 * OIDC 交接票据服务
 */
@Service
@RequiredArgsConstructor
@ConditionalOnOidcEnabled
public class OidcTicketService {

    public static final String BROWSER_BINDING_COOKIE = "FASS_OIDC_BIND";
    /**
     * Lifetime for tickets of linked users; unlinked logins get five minutes instead.
     */
    private static final Duration TICKET_TTL = Duration.ofSeconds(45);
    // 原子校验浏览器绑定并删除票据，保证票据只能使用一次
    private static final DefaultRedisScript<String> CONSUME = new DefaultRedisScript<>(
            "local raw = redis.call('GET', KEYS[1])\n"
            + "if not raw then return nil end\n"
            + "if cjson.decode(raw).browserBinding ~= ARGV[1] then return nil end\n"
            + "redis.call('DEL', KEYS[1])\n"
            + "return raw\n",
            String.class);

    private final StringRedisTemplate stringRedisTemplate;
    private final JsonMapper jsonMapper;

    public String issue(String userId, LoginContext loginContext, HttpServletRequest request, HttpServletResponse response) {
        // The raw binding value goes only into the cookie and only its digest is stored, so the
        // Redis entry alone cannot reproduce the cookie.
        String binding = SecureTokenGenerator.generate();
        OidcTicketContext context = new OidcTicketContext(
                userId,
                loginContext,
                SecureTokenGenerator.digest(binding)
        );
        String ticket = SecureTokenGenerator.generate();
        Duration ttl = userId == null ? Duration.ofMinutes(5) : TICKET_TTL;
        stringRedisTemplate.opsForValue().set(getTicketKey(ticket), jsonMapper.writeValueAsString(context), ttl);
        // The cookie expires together with the ticket. Lax lets the browser send it on the
        // top-level navigation back to the frontend, and it is marked secure only when the request
        // came over a secure channel.
        ResponseCookie cookie = ResponseCookie.from(BROWSER_BINDING_COOKIE, binding)
                .httpOnly(true)
                .secure(request.isSecure())
                .path("/")
                .maxAge(ttl)
                .sameSite("Lax")
                .build();
        response.addHeader(HttpHeaders.SET_COOKIE, cookie.toString());
        return ticket;
    }

    public OidcTicketContext consume(String ticket, HttpServletRequest request) {
        String binding = getBrowserBinding(request);
        if (StringUtils.isBlank(ticket) || StringUtils.isBlank(binding)) {
            throw new TokenInvalidException(ResultCode.OIDC_TICKET_INVALID);
        }
        // The script compares the stored browserBinding field with the digest of the cookie value
        // and deletes only on a match. A request without the right cookie therefore leaves the
        // ticket for its owner, and two concurrent requests cannot both get it.
        String json = stringRedisTemplate.execute(
                CONSUME, List.of(getTicketKey(ticket)), SecureTokenGenerator.digest(binding));
        if (StringUtils.isBlank(json)) {
            throw new TokenInvalidException(ResultCode.OIDC_TICKET_INVALID);
        }
        return jsonMapper.readValue(json, OidcTicketContext.class);
    }

    private String getBrowserBinding(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            // The first cookie with this name is used.
            if (BROWSER_BINDING_COOKIE.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    private String getTicketKey(String ticket) {
        // The key holds a digest of the ticket, never the ticket itself.
        return "auth:oidc:ticket:v2:{}".replace("{}", SecureTokenGenerator.digest(ticket));
    }
}
