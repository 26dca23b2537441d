/*
 * Drives the session layer against the running host. Tokens from login are sent as bearer headers
 * over HTTP, or handed straight to the session service, to check which requests pass and which are
 * refused. It also checks that logout and refresh retire the old tokens. Tests that put an
 * authentication into the security context rely on clearContext to remove it, so the next test
 * starts anonymous.
 */
package com.talvero.example;

import com.talvero.common.auth.session.service.AuthSessionService;
import com.talvero.common.exception.TokenInvalidException;
import com.talvero.common.security.handler.JsonAuthenticationEntryPoint;
import com.talvero.common.security.model.TokenPair;
import com.talvero.common.security.session.SessionService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

/**
 * Jobs 1, 2 (the password part), 9 and 10: bearer authentication, password login, logout and refresh.
 */
class SessionJobsTest extends ExampleTestSupport {

    @Autowired
    AuthSessionService authSessionService;

    @AfterEach
    void clearContext() {
        // SecurityContextHolder is thread-bound by default, so an authentication set by hand in
        // one test would otherwise stay visible to the next test run on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void bearerTokenAuthenticatesAndActuatorIsRootOnly() throws Exception {
        TokenPair admin = login("admin", "admin123");
        TokenPair user = login("user", "user123");

        // Of the two accounts only admin may reach the actuator; user gets a 403 that carries its
        // own result code in the body.
        assertThat(get("/actuator/health", admin.accessToken()).statusCode()).isEqualTo(200);
        var forbidden = get("/actuator/health", user.accessToken());
        assertThat(forbidden.statusCode()).isEqualTo(403);
        assertThat(code(forbidden)).isEqualTo("A0301");
        // A missing header and a token no session knows must both give 401 with the same code, so
        // the two cases are not told apart.
        for (String token : new String[] {null, "unknown-token"}) {
            var refused = get("/api/v1/anything", token);
            assertThat(refused.statusCode()).isEqualTo(401);
            assertThat(code(refused)).isEqualTo("A0230");
        }
        // The readiness path must be open without a token; isNotIn is used instead of 200 because
        // readiness itself may answer 503 when a check is false.
        assertThat(get("/api/v1/health/ready", null).statusCode()).isNotIn(401, 403);
    }

    @Test
    void sessionStoreDownIsAnsweredWith503() throws Exception {
        // The factory points at a port from freePort(), where the test expects no Redis to listen,
        // so any command through it fails to connect.
        LettuceConnectionFactory down = new LettuceConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", freePort()));
        // Built outside the Spring container, the factory has to be initialised by hand before a
        // template can get connections from it.
        down.afterPropertiesSet();
        try {
            // A SessionService made by hand, so the shared one keeps using the working Redis.
            SessionService sessions = new SessionService(new StringRedisTemplate(down), JSON);
            // The store failure must surface as AuthenticationServiceException, which the entry
            // point answers with 503 instead of the 401 used for bad tokens.
            var failure = catchThrowableOfType(AuthenticationServiceException.class, () -> sessions.authenticate("any-token"));
            MockHttpServletResponse response = new MockHttpServletResponse();
            new JsonAuthenticationEntryPoint().commence(new MockHttpServletRequest(), response, failure);
            assertThat(response.getStatus()).isEqualTo(503);
            assertThat(response.getContentAsString()).contains("\"B0210\"");
        } finally {
            // destroy releases the client even when an assertion above fails.
            down.destroy();
        }
    }

    @Test
    void passwordLoginRejectsWrongPasswordUnknownAndDisabledUsers() {
        assertThat(login("user", "user123").tokenType()).isEqualTo("Bearer");
        assertThatThrownBy(() -> login("user", "wrong")).isInstanceOf(BadCredentialsException.class);
        assertThatThrownBy(() -> login("nobody", "x")).isInstanceOf(BadCredentialsException.class);
        // A correct password for a disabled account gives DisabledException, not
        // BadCredentialsException, so the two reasons stay distinct.
        assertThatThrownBy(() -> login("frozen", "frozen123")).isInstanceOf(DisabledException.class);
    }

    @Test
    void logoutRevokesTheSession() throws Exception {
        TokenPair tokens = login("user", "user123");
        // logout() runs here outside an HTTP request, so the session's authentication is first put
        // into the security context by hand.
        SecurityContextHolder.getContext().setAuthentication(sessionService.authenticate(tokens.accessToken()).toAuthentication());

        // A null result is what a successful logout returns.
        assertThat(authSessionService.logout()).isNull();

        var refused = get("/api/v1/anything", tokens.accessToken());
        assertThat(refused.statusCode()).isEqualTo(401);
        // Logout removes the refresh token as well as the access token.
        assertThatThrownBy(() -> sessionService.refresh(tokens.refreshToken())).isInstanceOf(TokenInvalidException.class);
    }

    @Test
    void refreshGivesANewPairOnce() {
        TokenPair first = login("user", "user123");
        TokenPair second = authSessionService.refreshToken(first.refreshToken());

        // The new access token resolves to the same account, whose id in the test data is "2".
        assertThat(sessionService.authenticate(second.accessToken()).principal().userId()).isEqualTo("2");
        // Refresh rotates the pair: the old access token stops working at once.
        assertThatThrownBy(() -> sessionService.authenticate(first.accessToken())).isInstanceOf(TokenInvalidException.class);
        // The refresh token is single use, so a second refresh with it is refused.
        assertThatThrownBy(() -> authSessionService.refreshToken(first.refreshToken())).isInstanceOf(TokenInvalidException.class);
    }
}
