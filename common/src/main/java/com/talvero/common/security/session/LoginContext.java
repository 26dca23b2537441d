/*
 * Records how a session was started; local() leaves provider, issuer, subject and idToken null,
 * while oidc() fills all four.
 */
package com.talvero.common.security.session;

/**
 * 会话的登录来源；OIDC 登录保留 issuer、subject 与 id_token 以便单点登出
 */
public record LoginContext(Source source, String provider, String issuer, String subject, String idToken) {

    public enum Source {
        /**
         * 本模块的密码、短信、小程序登录
         */
        LOCAL,
        /**
         * Sessions started by external OIDC sign-in, whose fields are kept for single sign-out.
         */
        OIDC
    }

    public static LoginContext local() {
        return new LoginContext(Source.LOCAL, null, null, null, null);
    }

    public static LoginContext oidc(String provider, String issuer, String subject, String idToken) {
        return new LoginContext(Source.OIDC, provider, issuer, subject, idToken);
    }
}
