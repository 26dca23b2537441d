/*
 * Drives the OIDC login end to end. A cookie-keeping HTTP client plays the browser through the
 * app's authorization redirect, the loopback provider's login form and the app's callback, whose
 * last redirect to the frontend carries the outcome and a browser-binding cookie. Tickets from
 * that redirect are exchanged through OidcLoginService with a mock request carrying the cookie,
 * and the resulting session is checked and logged out at the provider. A callback with an unknown
 * state checks the failure redirect.
 */
package com.talvero.example;

import com.talvero.common.auth.oidc.config.OidcProperties;
import com.talvero.common.auth.oidc.service.OidcLoginService;
import com.talvero.common.auth.oidc.service.OidcTicketService;
import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.auth.session.service.AuthSessionService;
import com.talvero.common.exception.TokenInvalidException;
import com.talvero.common.security.model.TokenPair;
import com.talvero.common.security.session.LoginContext;
import com.talvero.common.security.token.SecureTokenGenerator;

import jakarta.servlet.http.Cookie;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Jobs 7, 8 and the OIDC part of 9: a browser's login at the loopback provider, the ticket
 * exchange and the provider's end-session URL.
 */
class OidcJobsTest extends ExampleTestSupport {

    @Autowired
    OidcLoginService oidcLoginService;
    @Autowired
    OidcProperties oidcProperties;
    @Autowired
    IdentityPort identities;
    @Autowired
    AuthSessionService authSessionService;

    @AfterEach
    void clearContext() {
        SecurityContextHolder.clearContext();
    }

    /**
     * A browser: follows the app's and the provider's redirects by hand, types the subject on the
     * provider's login page, and returns the final redirect's parameters and the binding cookie.
     */
    private Map<String, String> browserLogin(String subject) throws Exception {
        // Redirects are followed by hand so each Location can be read; the cookie manager sends
        // cookies set on the first hop back with the callback.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NEVER).version(HttpClient.Version.HTTP_1_1).build();
        String authorize = browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/oauth2/authorization/fass")).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
        // The app must send the browser to the loopback issuer with PKCE using S256.
        assertThat(authorize).startsWith(OIDC_ISSUER).contains("code_challenge_method=S256");
        // Posting the username to the authorize URL stands in for the login page; the provider
        // answers with a redirect to the app's callback.
        String callback = browser.send(HttpRequest.newBuilder(URI.create(authorize))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + subject)).build(),
                HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
        HttpResponse<Void> done = browser.send(HttpRequest.newBuilder(URI.create(callback)).build(), HttpResponse.BodyHandlers.discarding());
        return result(done);
    }

    private static Map<String, String> result(HttpResponse<Void> redirect) {
        String location = redirect.headers().firstValue("Location").orElseThrow();
        Map<String, String> result = new LinkedHashMap<>();
        result.put("location", location);
        // Splits the query after the last '?' into decoded pairs, e.g. error=A0251&subject=...
        // gives the entries error and subject.
        for (String pair : location.substring(location.lastIndexOf('?') + 1).split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        // Keeps the binding cookie's value, from the first '=' to the first ';'; without that
        // cookie the map has no cookie entry.
        redirect.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(OidcTicketService.BROWSER_BINDING_COOKIE + "="))
                .findFirst().ifPresent(c -> result.put("cookie", c.substring(c.indexOf('=') + 1, c.indexOf(';'))));
        return result;
    }

    private static MockHttpServletRequest browser(String cookie) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Stands in for the browser's later request and carries just the binding cookie.
        request.setCookies(new Cookie(OidcTicketService.BROWSER_BINDING_COOKIE, cookie));
        return request;
    }

    @Test
    void unlinkedThenLinkedLoginExchangesItsTicketOnceInItsBrowserAndLogsOutAtTheProvider() throws Exception {
        // A random suffix keeps the subject unbound, because bindings stay in the directory for
        // the whole context.
        String subject = "alice-" + SecureTokenGenerator.generateCode();
        Map<String, String> unlinked = browserLogin(subject);
        assertThat(unlinked.get("location")).startsWith(oidcProperties.getFrontendCallbackUri() + "?");
        // An unlinked subject returns A0251 with the subject and a cookie, and its binding ticket
        // can't be exchanged for tokens.
        assertThat(unlinked).containsEntry("error", "A0251").containsEntry("subject", subject).containsKey("cookie");
        assertThatThrownBy(() -> oidcLoginService.exchangeTicket(unlinked.get("bindingTicket"), browser(unlinked.get("cookie"))))
                .isInstanceOfSatisfying(TokenInvalidException.class, e -> assertThat(e.getResultCode().getCode()).isEqualTo("A0251"));

        // Binding to seeded user 2 makes the next login a linked one that returns a ticket.
        identities.bindIdentity("2", oidcProperties.getProvider(), subject);
        Map<String, String> linked = browserLogin(subject);
        String ticket = linked.get("ticket");
        // A ticket shown with another cookie is refused, which ties it to the browser that
        // received it.
        assertThatThrownBy(() -> oidcLoginService.exchangeTicket(ticket, browser(SecureTokenGenerator.generate())))
                .isInstanceOf(TokenInvalidException.class);
        TokenPair tokens = oidcLoginService.exchangeTicket(ticket, browser(linked.get("cookie")));
        // The exchange above spent the ticket, so even the right cookie now gets A0252.
        assertThatThrownBy(() -> oidcLoginService.exchangeTicket(ticket, browser(linked.get("cookie"))))
                .isInstanceOfSatisfying(TokenInvalidException.class, e -> assertThat(e.getResultCode().getCode()).isEqualTo("A0252"));

        var session = sessionService.authenticate(tokens.accessToken());
        assertThat(session.principal().userId()).isEqualTo("2");
        assertThat(session.context().source()).isEqualTo(LoginContext.Source.OIDC);
        assertThat(session.context().subject()).isEqualTo(subject);

        // logout works on the current authentication, so the session goes into the security
        // context first; the @AfterEach method clears it.
        SecurityContextHolder.getContext().setAuthentication(session.toAuthentication());
        // Logout returns the provider's end-session URL with the frontend as the post-logout
        // target and an ID token hint, and it revokes the session, as the next line checks.
        assertThat(authSessionService.logout()).startsWith(OIDC_ISSUER + "/endsession?post_logout_redirect_uri=http%3A%2F%2F127.0.0.1%3A5173%2F&id_token_hint=");
        assertThatThrownBy(() -> sessionService.authenticate(tokens.accessToken())).isInstanceOf(TokenInvalidException.class);
    }

    @Test
    void failedLoginRedirectsWithTheLoginFailedCode() throws Exception {
        // An unknown state matches no saved authorization request, so the callback fails and
        // redirects with A0250.
        HttpResponse<Void> failed = http.send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:" + port + "/login/oauth2/code/fass?code=x&state=unknown")).build(), HttpResponse.BodyHandlers.discarding());
        assertThat(failed.statusCode()).isEqualTo(302);
        assertThat(result(failed)).containsEntry("error", "A0250");
    }
}
