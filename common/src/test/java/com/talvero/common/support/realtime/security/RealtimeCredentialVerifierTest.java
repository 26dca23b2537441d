/*
 * Tests RealtimeCredentialVerifier, which checks the license first, then authenticates the token
 * through SessionService, then decides presence access from the user's roles and their
 * permissions. The result carries the user id and the session expiry alongside the presence flag.
 */
package com.talvero.common.support.realtime.security;

import static org.assertj.core.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.talvero.common.security.port.PermissionPort;
import com.talvero.common.security.session.AuthenticatedSession;
import com.talvero.common.security.session.LoginContext;
import com.talvero.common.security.session.SessionService;
import com.talvero.common.support.license.LicenseService;

import java.time.Instant;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;

class RealtimeCredentialVerifierTest {
    private final SessionService sessions = mock(SessionService.class);
    private final PermissionPort permissions = mock(PermissionPort.class);
    private final LicenseService license = mock(LicenseService.class);
    private final RealtimeCredentialVerifier verifier = new RealtimeCredentialVerifier(sessions, permissions, license);
    /**
     * A fixed expiry lets the test confirm that the session's expiry is passed through unchanged.
     */
    private final Instant expires = Instant.parse("2030-01-01T00:00:00Z");

    /**
     * Every call restubs the mocks, and Mockito answers with the latest stubbing, so several calls
     * in one test do not interfere.
     */
    private boolean presence(Set<String> roles, Set<String> perms) {
        when(license.isValid()).thenReturn(true);
        when(sessions.authenticate("tok")).thenReturn(new AuthenticatedSession("s",
                new AuthenticatedSession.Principal("u1", roles), LoginContext.local(), expires));
        when(permissions.getRolePerms(roles)).thenReturn(perms);
        var identity = verifier.verify("tok");
        assertThat(identity.userId()).isEqualTo("u1");
        assertThat(identity.credentialExpiresAt()).isEqualTo(expires);
        return identity.presenceAllowed();
    }

    @Test
    void presenceNeedsRootOrAMatchingPermissionPattern() {
        // The ROOT role allows presence even with no permissions.
        assertThat(presence(Set.of("ROOT"), Set.of())).isTrue();
        // Permissions are matched as patterns: the set holding sys:* and trace:* allows presence,
        // while specific trace permissions alone do not.
        assertThat(presence(Set.of("OPS"), Set.of("sys:*", "trace:*"))).isTrue();
        assertThat(presence(Set.of("OPS"), Set.of("trace:online:edit", "trace:view"))).isFalse();
    }

    @Test
    void emptyRolesSkipThePermissionLookup() {
        // With no roles, the permission lookup is skipped and presence is denied, even though the
        // stub would have returned trace:*.
        assertThat(presence(Set.of(), Set.of("trace:*"))).isFalse();
        verifyNoInteractions(permissions);
    }

    @Test
    void invalidLicenseRefusesBeforeTheSessionIsRead() {
        // Unstubbed, isValid on the mock returns false, so verify fails with
        // BadCredentialsException before sessions or permissions are touched.
        assertThatThrownBy(() -> verifier.verify("tok")).isInstanceOf(BadCredentialsException.class);
        verifyNoInteractions(sessions, permissions);
    }
}
