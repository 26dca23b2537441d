/*
 * Session view produced from a valid access token: session id, user id with bare role codes, login
 * context and access expiry. toAuthentication turns it into the Authentication placed in the
 * security context.
 */
package com.talvero.common.security.session;

import com.talvero.common.constant.SecurityConstants;

import java.time.Instant;
import java.util.Set;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * 由访问令牌解析出的会话
 */
public record AuthenticatedSession(String id, Principal principal, LoginContext context, Instant accessExpiresAt) {

    public record Principal(String userId, Set<String> roles) {
    }

    /**
     * 已认证对象：主体为用户 ID，details 为本会话
     */
    public Authentication toAuthentication() {
        // Roles get ROLE_PREFIX again here, and the principal is the bare user ID rather than a
        // UserDetails, which is why SecurityUtils reads the ID from details.
        UsernamePasswordAuthenticationToken authentication = UsernamePasswordAuthenticationToken.authenticated(
                principal.userId(), null,
                principal.roles().stream().map(role -> new SimpleGrantedAuthority(SecurityConstants.ROLE_PREFIX + role)).toList());
        authentication.setDetails(this);
        return authentication;
    }
}
