/*
 * Exercises OidcLoginHandler's success and failure callbacks against a mocked IdentityPort and
 * OidcTicketService. On success the handler looks up the local user by registration id and
 * subject, issues a ticket carrying an OIDC LoginContext, and redirects to the configured frontend
 * callback with the ticket added as a query parameter. Failures redirect with an error code and
 * drop both the session and the security context. The fixed DefaultOidcUser supplies the subject,
 * issuer and id token value that the stubbed calls expect.
 */
package com.talvero.common.auth.oidc.handler;

import static org.assertj.core.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import com.talvero.common.auth.oidc.config.OidcProperties;
import com.talvero.common.auth.oidc.service.OidcTicketService;
import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.result.ResultCode;
import com.talvero.common.security.session.LoginContext;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.*;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.web.util.UriComponentsBuilder;

class OidcLoginHandlerTest {
    private final OidcProperties properties = new OidcProperties();
    private final IdentityPort identity = mock(IdentityPort.class);
    private final OidcTicketService tickets = mock(OidcTicketService.class);
    /**
     * The handler holds the properties by reference, so helpers that set the callback URI after
     * construction still change what it reads.
     */
    private final OidcLoginHandler handler = new OidcLoginHandler(properties, identity, tickets);
    private final MockHttpServletRequest request = new MockHttpServletRequest();
    private final MockHttpServletResponse response = new MockHttpServletResponse();
    private final DefaultOidcUser user = new DefaultOidcUser(List.of(), OidcIdToken.withTokenValue("id-tok")
            .subject("sub-1").issuer("https://op.example").issuedAt(Instant.now()).build());

    /**
     * A fresh response per call lets several redirects be checked in one test, while the shared
     * request, and with it its session, is reused.
     */
    private String redirect(String callback, Object principal) throws Exception {
        properties.setFrontendCallbackUri(callback);
        MockHttpServletResponse res = new MockHttpServletResponse();
        handler.onAuthenticationSuccess(request, res, new TestingAuthenticationToken(principal, null));
        return res.getRedirectedUrl();
    }

    private String success(String callback, String userId) throws Exception {
        // The stubs match only the exact registration id, subject and LoginContext the handler is
        // expected to build; on any mismatch the mocks return null.
        when(identity.findUserId("oidc-main", "sub-1")).thenReturn(userId);
        when(tickets.issue(eq(userId), eq(LoginContext.oidc("oidc-main", "https://op.example", "sub-1", "id-tok")),
                any(), any())).thenReturn("T+/");
        return redirect(callback, user);
    }

    @Test
    void ticketIsJoinedAfterTheHashRoute() throws Exception {
        // With a hash route, the ticket is placed in a query after the fragment so the client-side
        // route receives it. A query before the # is left untouched, and an existing query gets
        // the ticket after &.
        assertThat(success("http://h/cb", "u1")).isEqualTo("http://h/cb?ticket=T%2B%2F");
        assertThat(success("http://h/cb?a=1", "u1")).isEqualTo("http://h/cb?a=1&ticket=T%2B%2F");
        assertThat(success("http://h/#/cb", "u1")).isEqualTo("http://h/#/cb?ticket=T%2B%2F");
        assertThat(success("http://h/?x=1#/cb", "u1")).isEqualTo("http://h/?x=1#/cb?ticket=T%2B%2F");
        assertThat(success("http://h/#/cb?a=1", "u1")).isEqualTo("http://h/#/cb?a=1&ticket=T%2B%2F");
    }

    @Test
    void unlinkedSubjectGetsBindingTicket() throws Exception {
        // A null user id means the subject is linked to no local account. A ticket is still issued
        // and comes back as bindingTicket, next to the error code and the subject.
        String url = success("http://h/cb", null);
        // build() does not decode query values, so the expected map holds the ticket in its
        // encoded form.
        assertThat(UriComponentsBuilder.fromUriString(url).build().getQueryParams().toSingleValueMap())
                .isEqualTo(Map.of("error", ResultCode.OIDC_ACCOUNT_NOT_BOUND.getCode(),
                        "subject", "sub-1", "bindingTicket", "T%2B%2F"));
    }

    @Test
    void failuresRedirectWithLoginFailedAndClearAuthentication() throws Exception {
        String failed = "http://h/cb?error=" + ResultCode.OIDC_LOGIN_FAILED.getCode();
        // A principal that is not an OIDC user fails before any ticket is issued.
        assertThat(redirect("http://h/cb", "not-an-oidc-user")).isEqualTo(failed);
        verifyNoInteractions(tickets);

        // The session is created before the failure so that its invalidation can be observed.
        MockHttpSession session = (MockHttpSession) request.getSession();
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("u", null));
        handler.onAuthenticationFailure(request, response, new BadCredentialsException("x"));
        assertThat(response.getRedirectedUrl()).isEqualTo(failed);
        assertThat(session.isInvalid()).isTrue();
        assertThat(SecurityContextHolder.getContext().getAuthentication()).isNull();
    }

    @Test
    void authenticationIsClearedWhenIssuingFails() {
        MockHttpSession session = (MockHttpSession) request.getSession();
        // When the ticket store throws, the exception reaches the caller and the session is still
        // invalidated, so no authenticated session is left behind.
        when(tickets.issue(any(), any(), any(), any())).thenThrow(new IllegalStateException("redis"));
        assertThatIllegalStateException().isThrownBy(() -> redirect("http://h/cb", user));
        assertThat(session.isInvalid()).isTrue();
    }

    @Test
    void blankCallbackAnswers500() throws Exception {
        // A blank callback cannot be redirected to, so the failure handler answers 500 with no
        // Location header.
        properties.setFrontendCallbackUri(" ");
        handler.onAuthenticationFailure(request, response, new BadCredentialsException("x"));
        assertThat(response.getStatus()).isEqualTo(500);
        assertThat(response.getRedirectedUrl()).isNull();
    }
}
