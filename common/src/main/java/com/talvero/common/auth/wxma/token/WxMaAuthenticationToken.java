/*
 * Spring Security token for mini-program login: the public constructor wraps the code from
 * wx.login as an unauthenticated principal, and authenticated() wraps the resolved user with its
 * authorities. It never carries credentials, so getCredentials always returns null and nothing
 * needs erasing.
 */
package com.talvero.common.auth.wxma.token;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * 微信小程序登录令牌：认证前主体为 wx.login 的 code，认证后主体为用户
 */
public class WxMaAuthenticationToken extends AbstractAuthenticationToken {

    private final Object principal;

    public WxMaAuthenticationToken(String code) {
        super((Collection<? extends GrantedAuthority>) null);
        this.principal = code;
        setAuthenticated(false);
    }

    private WxMaAuthenticationToken(Object principal, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        // Only this private constructor sets the authenticated flag to true.
        super.setAuthenticated(true);
    }

    public static WxMaAuthenticationToken authenticated(Object principal, Collection<? extends GrantedAuthority> authorities) {
        return new WxMaAuthenticationToken(principal, authorities);
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    @Override
    public Object getCredentials() {
        return null;
    }
}
