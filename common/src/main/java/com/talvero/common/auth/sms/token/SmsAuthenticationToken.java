/*
 * Carries phone and code into SMS authentication through the public constructor, and the resolved
 * user plus authorities out of it through authenticated(). credentials is not final only so that
 * eraseCredentials can clear the code after login.
 */
package com.talvero.common.auth.sms.token;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * 短信验证码登录令牌：认证前主体为手机号、凭据为验证码，认证后主体为用户
 */
public class SmsAuthenticationToken extends AbstractAuthenticationToken {

    private final Object principal;

    private Object credentials;

    public SmsAuthenticationToken(String phone, String code) {
        // Null authorities together with setAuthenticated(false) marks this request form as not
        // yet authenticated.
        super((Collection<? extends GrantedAuthority>) null);
        this.principal = phone;
        this.credentials = code;
        setAuthenticated(false);
    }

    private SmsAuthenticationToken(Object principal, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        // Only this private path sets the authenticated flag to true, and it leaves credentials
        // null.
        super.setAuthenticated(true);
    }

    public static SmsAuthenticationToken authenticated(Object principal, Collection<? extends GrantedAuthority> authorities) {
        return new SmsAuthenticationToken(principal, authorities);
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }

    @Override
    public Object getCredentials() {
        return credentials;
    }

    @Override
    public void eraseCredentials() {
        super.eraseCredentials();
        credentials = null;
    }
}
