/*
 * Rejects a login POST whose image captcha fails before any later filter sees it, and lets every
 * other request through untouched. It reads the key and code request parameters and hands them to
 * CaptchaService.validate, which consumes the stored code, so each captcha allows only one login
 * attempt.
 */
package com.talvero.common.auth.password.filter;

import com.talvero.common.auth.password.service.CaptchaService;
import com.talvero.common.constant.SecurityConstants;
import com.talvero.common.result.ResultCode;
import com.talvero.common.web.util.ResponseWriter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 登录请求（POST {@link SecurityConstants#LOGIN_PATH}）的图形验证码校验
 */
@RequiredArgsConstructor
public class CaptchaValidationFilter extends OncePerRequestFilter {

    public static final String CAPTCHA_KEY_PARAM = "captchaKey";
    public static final String CAPTCHA_CODE_PARAM = "captchaCode";

    private final CaptchaService captchaService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // Only a POST to the login path is checked; other methods and paths never call validate,
        // so they consume no captcha.
        if ("POST".equals(request.getMethod()) && SecurityConstants.LOGIN_PATH.equals(request.getServletPath())
                && !captchaService.validate(request.getParameter(CAPTCHA_KEY_PARAM), request.getParameter(CAPTCHA_CODE_PARAM))) {
            // The error is written straight to the response and the chain is not called, so
            // authentication never runs after a bad captcha.
            ResponseWriter.writeError(response, ResultCode.CAPTCHA_INVALID);
            return;
        }
        chain.doFilter(request, response);
    }
}
