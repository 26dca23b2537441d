/*
 * Authentication failure that also records which ResultCode applies, such as an invalid access or
 * refresh token; its message is that code's message.
 */
package com.talvero.common.exception;

import com.talvero.common.result.ResultCode;

import lombok.Getter;

import org.springframework.security.authentication.BadCredentialsException;

/**
 * 令牌或票据无效；作为 BadCredentialsException 交由认证入口或握手拦截器按 401 应答。
 */
@Getter
public class TokenInvalidException extends BadCredentialsException {

    private final ResultCode resultCode;

    public TokenInvalidException(ResultCode resultCode) {
        super(resultCode.getMsg());
        this.resultCode = resultCode;
    }
}
