/*
 * Ends and renews sessions: logout takes the session from the current authentication's details,
 * revokes it, clears the thread's security context and returns an OIDC logout URL when such a
 * service exists; refresh is handed to the session store.
 */
package com.talvero.common.auth.session.service;

import com.talvero.common.auth.oidc.service.OidcLogoutService;
import com.talvero.common.security.model.TokenPair;
import com.talvero.common.security.session.AuthenticatedSession;
import com.talvero.common.security.session.SessionService;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AuthSessionService {

    private final SessionService sessions;
    /**
     * Resolved lazily, so the service works without any OIDC logout bean.
     */
    private final ObjectProvider<OidcLogoutService> oidcLogout;

    public String logout() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication or non-session details, nothing is revoked and null is returned.
        if (authentication == null || !(authentication.getDetails() instanceof AuthenticatedSession session)) {
            return null;
        }
        // 吊销会话并清理当前安全上下文，若存在 OIDC 注销服务则返回其注销地址
        sessions.revokeSession(session.id());
        SecurityContextHolder.clearContext();
        OidcLogoutService logout = oidcLogout.getIfAvailable();
        return logout == null ? null : logout.getLogoutUrl(session.context());
    }

    public TokenPair refreshToken(String refreshToken) {
        return sessions.refresh(refreshToken);
    }
}
