/*
 * Builds the provider's RP-initiated logout URL that the frontend navigates to. It reads
 * end_session_endpoint from the registered client's provider metadata. It then adds a post-logout
 * redirect to the frontend's origin, plus either the ID token hint or the client ID. When any of
 * these pieces is missing it returns null.
 */
package com.talvero.common.auth.oidc.service;

import com.talvero.common.auth.oidc.config.ConditionalOnOidcEnabled;
import com.talvero.common.auth.oidc.config.OidcClientRegistrationConfig;
import com.talvero.common.auth.oidc.config.OidcProperties;
import com.talvero.common.security.session.LoginContext;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.stereotype.Service;

/**
 * OIDC RP-Initiated Logout 地址生成
 * 根据 OP 的 end_session_endpoint 构造前端登出回跳地址
 */
@Service
@RequiredArgsConstructor
@ConditionalOnOidcEnabled
public class OidcLogoutService {

    private final OidcProperties oidcProperties;
    private final ClientRegistrationRepository clientRegistrations;

    /**
     * 获取供前端跳转的认证中心最终登出地址
     *
     * @param context 当前登录上下文
     * @return 仅 OIDC 登录且 OP 暴露 end_session_endpoint 时返回登出 URL，否则返回 null
     */
    public String getLogoutUrl(LoginContext context) {
        // Sessions from other login sources have no provider session to end.
        if (context.source() != LoginContext.Source.OIDC) {
            return null;
        }
        ClientRegistration registration = clientRegistrations.findByRegistrationId(OidcClientRegistrationConfig.REGISTRATION_ID);
        String redirectUri = getPostLogoutRedirectUri();
        if (registration == null || redirectUri == null) {
            return null;
        }
        Object logoutEndpoint = registration.getProviderDetails()
                .getConfigurationMetadata()
                .get("end_session_endpoint");
        if (!(logoutEndpoint instanceof String endpoint) || StringUtils.isBlank(endpoint)) {
            return null;
        }
        String separator = endpoint.contains("?") ? "&" : "?";
        String logoutUrl = endpoint + separator
                + "post_logout_redirect_uri=" + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
        // The stored ID token is preferred as the hint and client_id is the fallback; with
        // neither, no URL is returned.
        if (StringUtils.isNotBlank(context.idToken())) {
            return logoutUrl + "&id_token_hint=" + URLEncoder.encode(context.idToken(), StandardCharsets.UTF_8);
        }
        if (StringUtils.isBlank(oidcProperties.getClientId())) {
            return null;
        }
        return logoutUrl + "&client_id="
                + URLEncoder.encode(oidcProperties.getClientId(), StandardCharsets.UTF_8);
    }

    private String getPostLogoutRedirectUri() {
        String callbackUri = oidcProperties.getFrontendCallbackUri();
        if (StringUtils.isBlank(callbackUri)) {
            return null;
        }
        // A malformed value makes URI.create throw IllegalArgumentException rather than return
        // null.
        URI callback = URI.create(callbackUri);
        if (callback.getScheme() == null || callback.getAuthority() == null) {
            return null;
        }
        return callback.getScheme() + "://" + callback.getAuthority() + "/";
    }
}
