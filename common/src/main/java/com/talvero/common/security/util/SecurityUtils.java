/*
 * Reads the current user ID from the security context and handles both token-based sessions and
 * login-time authentications.
 */
package com.talvero.common.security.util;

import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.security.session.AuthenticatedSession;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 当前登录用户
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * 当前用户 ID；匿名时返回 null
     */
    public static String getUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return null;
        }
        // Token requests carry AuthenticatedSession in details with a bare user-ID principal, so
        // details is checked first; an authentication built from SecurityUserDetails supplies the
        // ID through its principal.
        if (authentication.getDetails() instanceof AuthenticatedSession session) {
            return session.principal().userId();
        }
        if (authentication.getPrincipal() instanceof SecurityUserDetails user) {
            return user.getUserId();
        }
        return null;
    }
}
