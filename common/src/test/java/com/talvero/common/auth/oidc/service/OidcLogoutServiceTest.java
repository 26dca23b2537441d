/*
 * Checks how OidcLogoutService builds the provider's end-session URL. It combines the
 * registration's provider metadata, the configured client id and frontend callback, and the
 * LoginContext of the session being ended. Each call builds a fresh registration and service, so
 * cases do not interact.
 */
package com.talvero.common.auth.oidc.service;

import static org.assertj.core.api.Assertions.*;

import com.talvero.common.auth.oidc.config.OidcProperties;
import com.talvero.common.security.session.LoginContext;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;

class OidcLogoutServiceTest {
    /**
     * The post-logout target is the callback's scheme, host and port with path "/", form-encoded;
     * the callback's path, hash route and query are dropped.
     */
    private static final String BACK = "post_logout_redirect_uri=https%3A%2F%2Fapp.example%3A8443%2F";

    /**
     * The registration's own client id never appears in a result; client_id comes from
     * OidcProperties.
     */
    private static String logout(Map<String, Object> metadata, String clientId, LoginContext context) {
        ClientRegistration registration = ClientRegistration.withRegistrationId("fass").clientId("reg")
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .redirectUri("{baseUrl}/login/oauth2/code/{registrationId}")
                .authorizationUri("https://op/auth").tokenUri("https://op/token")
                .providerConfigurationMetadata(metadata).build();
        OidcProperties properties = new OidcProperties();
        properties.setClientId(clientId);
        properties.setFrontendCallbackUri("https://app.example:8443/admin/#/cb?x=1");
        return new OidcLogoutService(properties, new InMemoryClientRegistrationRepository(registration))
                .getLogoutUrl(context);
    }

    private static LoginContext oidc(String idToken) {
        return LoginContext.oidc("p", "https://op", "sub", idToken);
    }

    @Test
    void buildsEndSessionUrlForOidcLoginsOnly() {
        Map<String, Object> plain = Map.of("end_session_endpoint", "https://op/logout");
        // A local login has no provider session to end, so there is no URL.
        assertThat(logout(plain, "cid", LoginContext.local())).isNull();
        // When an id token is present, it is sent as the hint and client_id is omitted.
        assertThat(logout(plain, "cid", oidc("a.b")))
                .isEqualTo("https://op/logout?" + BACK + "&id_token_hint=a.b");
        // A blank id token is not sent, and the client id goes instead, form-encoded so the space
        // becomes +. A query already in the endpoint is kept, with the new parameters after &.
        assertThat(logout(Map.of("end_session_endpoint", "https://op/logout?x=1"), "c id", oidc(" ")))
                .isEqualTo("https://op/logout?x=1&" + BACK + "&client_id=c+id");
        // With neither a usable id token nor a client id, nothing identifies the client, so null
        // is returned.
        assertThat(logout(plain, " ", oidc(null))).isNull();
    }

    @Test
    void missingOrInvalidEndpointGivesNull() {
        assertThat(logout(Map.of(), "cid", oidc("a.b"))).isNull();
        // The metadata value must be a non-blank string; a number or a blank string is treated
        // like a missing endpoint.
        assertThat(logout(Map.of("end_session_endpoint", 42), "cid", oidc("a.b"))).isNull();
        assertThat(logout(Map.of("end_session_endpoint", " "), "cid", oidc("a.b"))).isNull();
    }
}
