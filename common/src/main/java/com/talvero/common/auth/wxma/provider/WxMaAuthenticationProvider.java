/*
 * Turns a mini-program login code into an authenticated principal. The code is exchanged with the
 * WeChat API for an openid, and the openid plus the configured provider name is used to look up a
 * bound user. A bound, enabled user is marked as logged in and wrapped in an authenticated token.
 * Unbound users raise PhoneNotBoundException and disabled users DisabledException, while WeChat
 * API errors or a blank code surface as IllegalArgumentException. Spring Security routes tokens
 * here through supports.
 */
package com.talvero.common.auth.wxma.provider;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.bean.WxMaJscode2SessionResult;
import cn.hutool.core.util.StrUtil;

import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.auth.wxma.config.WxMaProperties;
import com.talvero.common.auth.wxma.exception.PhoneNotBoundException;
import com.talvero.common.auth.wxma.token.WxMaAuthenticationToken;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.security.port.UserAuthenticationPort;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import me.chanjar.weixin.common.error.WxErrorException;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * 微信小程序认证提供者
 * <p>
 * 处理微信小程序code的认证逻辑
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WxMaAuthenticationProvider implements AuthenticationProvider {

    private final WxMaService wxMaService;
    private final WxMaProperties wxMaProperties;
    private final UserAuthenticationPort userAuthPort;
    /**
     * Besides the lookup port, this is used after a successful check to record the login against
     * the same provider and openid pair.
     */
    private final IdentityPort userIdentityService;

    /**
     * 执行认证
     * <p>
     * 认证流程：
     *   1：获取并验证code
     *   2：调用微信接口获取openid和会话密钥
     *   3：通过openid查询已绑定的用户
     *   4：未绑定则抛出 PhoneNotBoundException，由前端引导绑定手机号
     *   5：验证用户状态
     *   6：标记登录并构建认证对象
     */
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The principal of an unauthenticated WxMaAuthenticationToken carries the raw login code,
        // so the cast relies on supports having admitted only that token type.
        String code = (String) authentication.getPrincipal();

        if (StrUtil.isBlank(code)) {
            log.warn("微信小程序登录失败：code为空");
            throw new IllegalArgumentException("code不能为空");
        }

        try {
            // 1：调用微信接口获取 openid
            WxMaJscode2SessionResult session = wxMaService.jsCode2SessionInfo(code);
            String openid = session.getOpenid();
            // The provider name from configuration keys both the lookup and markLogin, and
            // WxMaAuthService reads the same property when it writes bindings.
            String provider = wxMaProperties.getProvider();

            // 2：通过openid查询已绑定的用户
            SecurityUser securityUser = userAuthPort.getAuthInfoByProviderAccount(provider, openid);
            if (securityUser == null) {
                // 用户未绑定手机号，抛出异常由前端引导绑定
                throw new PhoneNotBoundException();
            }

            // 3：验证用户状态
            if (!Boolean.TRUE.equals(securityUser.getIsEnable())) {
                log.warn("微信小程序登录失败：用户已禁用，username={}", securityUser.getUsername());
                throw new DisabledException("用户已被禁用");
            }

            // 4：标记登录
            SecurityUserDetails userDetails = new SecurityUserDetails(securityUser);
            // markLogin runs only after the binding and enable checks pass, so unbound or disabled
            // attempts leave no login record.
            userIdentityService.markLogin(provider, openid);

            log.info("微信小程序登录成功：userId={}", securityUser.getUserId());

            // 5：返回已认证的Token
            return WxMaAuthenticationToken.authenticated(userDetails, userDetails.getAuthorities());

        } catch (WxErrorException e) {
            // Only WxErrorException from the code exchange is translated here;
            // PhoneNotBoundException and DisabledException pass through unchanged to the caller.
            log.error("微信小程序登录失败：调用微信接口异常", e);
            throw new IllegalArgumentException("微信登录失败，请重试");
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Matches WxMaAuthenticationToken and its subclasses, so the manager hands only these
        // tokens to this provider.
        return WxMaAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
