/*
 * Adds a filter chain with order 0 that takes over the OIDC login paths and the ticket exchange
 * ahead of the main stateless chain. A browser that opens /oauth2/authorization/fass is redirected
 * to the provider with a PKCE authorization request, which is saved in the session. The provider
 * then sends the browser back to /login/oauth2/code/fass, where the code is exchanged. Both the
 * success and the failure result go to OidcLoginHandler, and every other request falls through to
 * the main chain.
 */
package com.talvero.common.auth.oidc.config;

import com.talvero.common.auth.oidc.handler.OidcLoginHandler;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestCustomizers;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.web.SecurityFilterChain;

/**
 * OIDC 专用安全配置
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnOidcEnabled
@RequiredArgsConstructor
public class OidcSecurityConfig {

    /**
     * One handler serves as both the success handler and the failure handler.
     */
    private final OidcLoginHandler oidcLoginHandler;
    private final ClientRegistrationRepository clientRegistrationRepository;

    // securityFilterChain 是 Spring 的过滤器链，将内置的 Servlet 过滤器接入 HTTP 处理流程
    @Bean
    // 优先级高于内置的 HTTP 处理流程，可以拦截请求
    @Order(0)
    public SecurityFilterChain oidcSecurityFilterChain(HttpSecurity http) throws Exception {
        // Only these three paths enter this chain, so the session and CSRF settings here do not
        // affect the rest of the API.
        http
                .securityMatcher("/oauth2/authorization/**", "/login/oauth2/code/**", "/api/v1/auth/oidc/tickets/exchange")
                // 该过滤器链匹配的请求全部放行
                .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
                // 启用内置的 OAuth2 客户端支持，包括 OAuth2 认证码授权、OIDC 登录等
                // 当访问 "/oauth2/authorization/fass" URI 时，将会跳转至三方身份认证系统
                .oauth2Login(login -> login
                        // 配置成功处理器，将 OAuth2 登录成功后的用户信息交给 OIDC 登录处理器处理成 Fass 系统内部的登录凭证
                        .successHandler(oidcLoginHandler)
                        .failureHandler(oidcLoginHandler)
                        .authorizationEndpoint(endpoint -> endpoint
                                // 切换成 PKCE 增强授权码模式，返回浏览器的信息中会包含：
                                //      code_challenge
                                //      code_challenge_method=S256
                                // 等 PKCE 参数
                                .authorizationRequestResolver(createAuthorizationRequestResolver())
                        )
                )
                // CSRF 保护对票据交换接口放行
                .csrf(csrf -> csrf.ignoringRequestMatchers("/api/v1/auth/oidc/tickets/exchange"))
                .requestCache(AbstractHttpConfigurer::disable)
                // 表示如果需要就会创建一个新的 Session，否则就会使用存在的 Session
                // OAuth2 登录过程需要借助 Session 保存授权请求状态
                .sessionManagement(session -> session
                        .sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
                )
                // 禁用其他不需要的配置
                .formLogin(AbstractHttpConfigurer::disable)
                .httpBasic(AbstractHttpConfigurer::disable)
                // 配置 CORS 跨域
                // 这里会将 HTTP 处理流程执行到 CorsFilter
                .cors(Customizer.withDefaults());

        // 在重定向至三方认证系统后，认证的核验通过后会跳转至 Fass 系统的 "/login/oauth2/code/fass"，
        // 之后流程由 OidcLoginHandler 接管

        return http.build();
    }

    /**
     * 授权请求解析器：
     * - 为重定向到三方认证系统的授权请求启用 PKCE 增强授权码模式
     */
    private OAuth2AuthorizationRequestResolver createAuthorizationRequestResolver() {
        // Keeps the default /oauth2/authorization base path, which the securityMatcher above
        // includes.
        DefaultOAuth2AuthorizationRequestResolver resolver = new DefaultOAuth2AuthorizationRequestResolver(
                clientRegistrationRepository);
        // Adds a code challenge to each authorization request. The verifier is kept with the saved
        // request in the session and sent during the token exchange.
        resolver.setAuthorizationRequestCustomizer(OAuth2AuthorizationRequestCustomizers.withPkce());
        return resolver;
    }

}
