/*
 * Answers Spring Security authentication failures by writing an error result through
 * ResponseWriter. Service-side failures are logged and reported as AUTH_SERVICE_UNAVAILABLE, and
 * every other failure as ACCESS_TOKEN_INVALID.
 */
package com.talvero.common.security.handler;

import com.talvero.common.result.ResultCode;
import com.talvero.common.web.util.ResponseWriter;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * 认证入口点处理器
 * <p>
 * 通用的 Spring Security 认证失败处理
 *
 */
@Slf4j
public class JsonAuthenticationEntryPoint implements AuthenticationEntryPoint {

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        // AuthenticationServiceException and its subclasses signal that the authentication
        // machinery failed rather than the credentials, so only these are logged with a stack
        // trace.
        if (authException instanceof AuthenticationServiceException) {
            log.error("认证服务不可用", authException);
            ResponseWriter.writeError(response, ResultCode.AUTH_SERVICE_UNAVAILABLE);
            // Returning here keeps the token-invalid error from being written as a second body.
            return;
        }
        // Every other authentication failure, such as a missing or bad token, is reported as an
        // invalid access token.
        ResponseWriter.writeError(response, ResultCode.ACCESS_TOKEN_INVALID);
    }
}
