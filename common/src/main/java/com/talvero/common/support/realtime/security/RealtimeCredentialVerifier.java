/*
 * Turns an access token into the identity that a realtime connection runs under. verify checks the
 * system license first, then authenticates the token. It then loads permissions for the
 * principal's roles and decides whether presence data may be seen. Failures surface as exceptions,
 * and an invalid license raises BadCredentialsException.
 */
package com.talvero.common.support.realtime.security;

import com.talvero.common.constant.SystemConstants;
import com.talvero.common.security.port.PermissionPort;
import com.talvero.common.security.session.AuthenticatedSession;
import com.talvero.common.security.session.SessionService;
import com.talvero.common.support.license.LicenseService;

import java.time.Instant;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;
import org.springframework.util.PatternMatchUtils;

@Component
@ConditionalOnProperty(name = "realtime.enabled", havingValue = "true", matchIfMissing = true)
@RequiredArgsConstructor
public class RealtimeCredentialVerifier {

    private final SessionService sessionService;
    private final PermissionPort permissions;
    private final LicenseService license;

    public VerifiedIdentity verify(String accessToken) {
        if (!license.isValid()) throw new BadCredentialsException("System license expired");
        AuthenticatedSession session = sessionService.authenticate(accessToken);
        Set<String> roles = session.principal().roles();
        // With no roles, the permission lookup is skipped and the set stays empty.
        Set<String> perms = roles.isEmpty() ? Set.of() : permissions.getRolePerms(roles);
        // The root role always allows presence. Otherwise any permission pattern matching
        // trace:online:view does, so trace:online:* or * grants it and trace:online:list does not.
        boolean presenceAllowed = roles.contains(SystemConstants.ROOT_ROLE_CODE)
                || perms.stream().anyMatch(perm -> PatternMatchUtils.simpleMatch(perm, "trace:online:view"));
        // credentialExpiresAt is the access token's expiry, not the ticket's.
        return new VerifiedIdentity(session.principal().userId(), presenceAllowed, session.accessExpiresAt());
    }

    public record VerifiedIdentity(String userId, boolean presenceAllowed, Instant credentialExpiresAt) {}
}
