/*
 * Turns the outcome of the OIDC login into a redirect to the configured frontend callback. On
 * success it looks up the local user linked to the provider and subject, and issues a one-time
 * ticket through OidcTicketService, which also sets a browser-binding cookie. The ticket goes into
 * the callback URL either as a login ticket or as a binding ticket next to an error code. Every
 * path then drops the security context and HTTP session, so an application session only comes from
 * redeeming the ticket later.
 */
package com.talvero.common.auth.oidc.handler;

import com.talvero.common.auth.oidc.config.ConditionalOnOidcEnabled;
import com.talvero.common.auth.oidc.config.OidcProperties;
import com.talvero.common.auth.oidc.service.OidcTicketService;
import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.result.ResultCode;
import com.talvero.common.security.session.LoginContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * OIDC 认证结果处理器
 * OAuth2 认证成功后，生成一次性交接票据并回跳前端
 */
@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnOidcEnabled
public class OidcLoginHandler implements AuthenticationSuccessHandler, AuthenticationFailureHandler {

    private final OidcProperties oidcProperties;
    private final IdentityPort userIdentityService;
    private final OidcTicketService oidcTicketService;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException {
        try {
            // A principal other than an OidcUser cannot supply the subject, issuer or ID token
            // used below, so this ends as a plain failure with no ticket.
            if (!(authentication.getPrincipal() instanceof OidcUser oidcUser)) {
                redirect(response, Map.of("error", ResultCode.OIDC_LOGIN_FAILED.getCode()));
                return;
            }
            String provider = oidcProperties.getProvider();
            String subject = oidcUser.getSubject();
            // Null when no local account is linked; that null goes into the ticket and picks the
            // redirect below.
            String userId = userIdentityService.findUserId(provider, subject);

            LoginContext loginContext = LoginContext.oidc(
                    provider,
                    oidcUser.getIssuer().toString(),
                    subject,
                    oidcUser.getIdToken().getTokenValue()
            );
            // Must come before any redirect, because the cookie header it adds is lost once
            // sendRedirect commits the response.
            String ticket = oidcTicketService.issue(userId, loginContext, request, response);

            // 未关联用户，回跳前端并携带绑定票据
            if (userId == null) {
                redirect(response, Map.of(
                        "error", ResultCode.OIDC_ACCOUNT_NOT_BOUND.getCode(),
                        "subject", subject,
                        "bindingTicket", ticket
                ));
                return;
            }

            // 已关联用户，直接登录
            redirect(response, Map.of("ticket", ticket));
        } finally {
            // Runs on every path, including the early error redirect and exceptions.
            clearAuthentication(request);
        }
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException {
        clearAuthentication(request);
        // Only the exception type is logged, not its message.
        log.warn("OIDC 登录失败：{}", exception.getClass().getSimpleName());
        redirect(response, Map.of("error", ResultCode.OIDC_LOGIN_FAILED.getCode()));
    }

    private void clearAuthentication(HttpServletRequest request) {
        SecurityContextHolder.clearContext();
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }

    private void redirect(HttpServletResponse response, Map<String, String> parameters) throws IOException {
        String callbackUri = oidcProperties.getFrontendCallbackUri();
        // A blank callback gives a 500 response instead of a redirect.
        if (StringUtils.isBlank(callbackUri)) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "未配置统一认证回跳地址");
            return;
        }
        StringBuilder url = new StringBuilder(callbackUri);
        // Only the part after '#' is checked for a query; with no '#', indexOf gives -1 and the
        // whole URI is checked. A callback ending "/#/cb" gets "?ticket=...", while one ending
        // "/#/cb?from=x" gets "&ticket=...".
        String route = callbackUri.substring(callbackUri.indexOf('#') + 1);
        String separator = route.contains("?") ? "&" : "?";
        // Values are URL-encoded but keys are written as is, and Map.of fixes no iteration order.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            url.append(separator)
                    .append(entry.getKey())
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            separator = "&";
        }
        response.sendRedirect(url.toString());
    }
}
