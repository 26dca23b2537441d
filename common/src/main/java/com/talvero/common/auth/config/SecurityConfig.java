/*
 * Builds the main stateless filter chain for the API and the beans used at login. Authorization
 * rules are checked in the order they are declared, and the first rule that matches decides.
 * Bearer tokens do not go through the ProviderManager: the resolver hands the token string to
 * SessionService and turns the returned session into the Authentication. The password and SMS
 * providers, together with any other AuthenticationProvider bean, are collected into the
 * ProviderManager that login code uses. The captcha filter is placed ahead of the
 * username-password position, so it runs before any form-style credential check.
 */
package com.talvero.common.auth.config;

import cn.hutool.core.util.ArrayUtil;

import com.talvero.common.auth.password.filter.CaptchaValidationFilter;
import com.talvero.common.auth.password.service.CaptchaService;
import com.talvero.common.auth.sms.provider.SmsAuthenticationProvider;
import com.talvero.common.constant.SystemConstants;
import com.talvero.common.security.config.SecurityProperties;
import com.talvero.common.security.handler.JsonAccessDeniedHandler;
import com.talvero.common.security.handler.JsonAuthenticationEntryPoint;
import com.talvero.common.security.port.UserAuthenticationPort;
import com.talvero.common.security.service.SecurityUserDetailsService;
import com.talvero.common.security.session.SessionService;

import jakarta.servlet.DispatcherType;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.ObjectPostProcessor;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthenticationToken;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.AuthenticationEntryPointFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * Security 配置类
 *
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
@RequiredArgsConstructor
public class SecurityConfig {

    /**
     * Used only to build the SMS provider, which gets the shared Redis template.
     */
    private final RedisTemplate<String, Object> redisTemplate;
    private final PasswordEncoder passwordEncoder;
    private final SessionService sessionService;
    private final SecurityUserDetailsService userDetailsService;
    private final CaptchaService captchaService;

    private final SecurityProperties securityProperties;

    /**
     * 安全过滤器链
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http
                // URL 鉴权规则
                .authorizeHttpRequests(requestMatcherRegistry -> {
                    // Permits async re-dispatches of a request. The security context was already
                    // set on the first dispatch, and this keeps async results from being
                    // authorized a second time.
                    requestMatcherRegistry.dispatcherTypeMatchers(DispatcherType.ASYNC).permitAll();

                    // Actuator 端点仅限超级管理员
                    requestMatcherRegistry.requestMatchers("/actuator/**").hasRole(SystemConstants.ROOT_ROLE_CODE);

                    // 配置的白名单
                    String[] permitAllUrls = securityProperties.getPermitAllUrls();
                    if (ArrayUtil.isNotEmpty(permitAllUrls)) {
                        requestMatcherRegistry.requestMatchers(permitAllUrls).permitAll();
                    }

                    // Must stay the last rule, because Spring rejects matchers added after
                    // anyRequest. Anything not matched above needs an authenticated user.
                    requestMatcherRegistry.anyRequest().authenticated();
                })

                .exceptionHandling(c -> {
                    // Sends the filter-level 401 and 403 answers as JSON instead of the default
                    // HTML or redirect responses.
                    c.authenticationEntryPoint(new JsonAuthenticationEntryPoint())
                            .accessDeniedHandler(new JsonAccessDeniedHandler());
                })

                // 会话管理策略
                .sessionManagement(c -> {
                    // No HttpSession is created or read for the security context, so every request
                    // must carry its own bearer token. This is also why CSRF protection can be
                    // turned off below.
                    c.sessionCreationPolicy(SessionCreationPolicy.STATELESS);
                })

                // 跨站请求伪造 (Cross-Site Request Forgery, CSRF) 配置
                .csrf(AbstractHttpConfigurer::disable)

                // 表单登录 Form Login
                .formLogin(AbstractHttpConfigurer::disable)

                // HTTP Basic 认证
                .httpBasic(AbstractHttpConfigurer::disable)

                // 禁用 X-Frame-Options 响应头
                .headers(headers -> {
                    // Lets responses be shown inside frames on any origin.
                    headers.frameOptions(frameOptions -> {
                        frameOptions.disable();
                    });
                })

                // 验证码校验过滤器
                .addFilterBefore(new CaptchaValidationFilter(captchaService), UsernamePasswordAuthenticationFilter.class)

                // OAuth2 资源服务器配置
                .oauth2ResourceServer(resource -> resource
                        .authenticationManagerResolver(r -> authentication -> {
                            // 取出 Bearer Token 中的令牌字符串
                            String token = ((BearerTokenAuthenticationToken) authentication).getToken();
                            // 交由 SessionService 校验令牌，并返回当前用户的认证对象
                            return sessionService.authenticate(token).toAuthentication();
                        })
                        .authenticationEntryPoint(new JsonAuthenticationEntryPoint())
                        .withObjectPostProcessor(new ObjectPostProcessor<BearerTokenAuthenticationFilter>() {
                            // Runs once, when the bearer-token filter is built, and swaps in a
                            // failure handler that uses the JSON entry point.
                            @Override
                            public <O extends BearerTokenAuthenticationFilter> O postProcess(O filter) {
                                AuthenticationEntryPointFailureHandler failureHandler = new AuthenticationEntryPointFailureHandler(new JsonAuthenticationEntryPoint());
                                // By default an AuthenticationServiceException is rethrown. With
                                // false, it goes to the same JSON entry point, which answers
                                // it as 503 service unavailable.
                                failureHandler.setRethrowAuthenticationServiceException(false);
                                // Replaces the filter's default failure handler, so a rejected
                                // token is answered by the JSON entry point.
                                filter.setAuthenticationFailureHandler(failureHandler);
                                return filter;
                            }
                        })
                        .accessDeniedHandler(new JsonAccessDeniedHandler())
                );

        // Finishes the chain. It has no @Order, so ordered chains such as the OIDC one are matched
        // before it.
        return http.build();
    }

    /**
     * 密码认证提供者
     */
    @Bean
    public DaoAuthenticationProvider daoAuthenticationProvider() {
        // Loads the user through userDetailsService and checks the submitted raw password against
        // the stored hash using the shared encoder.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(userDetailsService);
        provider.setPasswordEncoder(passwordEncoder);
        return provider;
    }

    /**
     * 短信认证提供者
     */
    @Bean
    public SmsAuthenticationProvider smsAuthenticationProvider(UserAuthenticationPort userAuthPort) {
        // Receives the user lookup port and the Redis template from this class.
        return new SmsAuthenticationProvider(userAuthPort, redisTemplate);
    }

    /**
     * 配置 AuthenticationManager：规定了登录时的身份验证流程
     */
    @Bean
    public AuthenticationManager authenticationManager(List<AuthenticationProvider> authenticationProviders) {
        // Spring injects every AuthenticationProvider bean, including the two above.
        // ProviderManager tries them in list order and uses the first one that supports the token
        // type.
        return new ProviderManager(authenticationProviders);
    }

}
