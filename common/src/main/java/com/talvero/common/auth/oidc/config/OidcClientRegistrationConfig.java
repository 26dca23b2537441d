/*
 * Builds the one client registration for the external OIDC provider, which the OIDC filter chain
 * uses for login redirects and the code exchange. The provider's endpoints are found through its
 * issuer discovery metadata, while the client id, the secret and the issuer come from
 * OidcProperties.
 */
package com.talvero.common.auth.oidc.config;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.ClientRegistrations;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;

/**
 * OIDC 三方身份提供商注册配置
 * 该配置告诉 Spring Security 三方身份提供商的位置、客户端 ID、客户端密钥等信息。
 * <p>
 * 当用户访问 "/oauth2/authorization/fass" 时，会被重定向到三方身份提供商的授权页面，
 * 授权核验通过后，三方身份提供商会将用户重定向回 "/login/oauth2/code/fass" 端点。
 *
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnOidcEnabled
@RequiredArgsConstructor
public class OidcClientRegistrationConfig {

    /**
     * Must match the {registrationId} segment of the callback paths that the OIDC chain matches.
     */
    public static final String REGISTRATION_ID = "fass";

    private final OidcProperties oidcProperties;

    @Bean
    public ClientRegistrationRepository clientRegistrationRepository() {
        // The issuer's discovery metadata is fetched while this bean is created, so startup fails
        // if the issuer cannot be reached.
        ClientRegistration registration = ClientRegistrations
                .fromIssuerLocation(oidcProperties.getIssuer())
                .registrationId(REGISTRATION_ID)
                .clientName("统一认证")
                .clientId(oidcProperties.getClientId())
                .clientSecret(oidcProperties.getClientSecret())
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .redirectUri("{baseUrl}/login/oauth2/code/{registrationId}")
                .scope("openid", "profile")
                .build();
        // The repository holds only this registration, so any other registration id in a login URL
        // is not found.
        return new InMemoryClientRegistrationRepository(registration);
    }

}
