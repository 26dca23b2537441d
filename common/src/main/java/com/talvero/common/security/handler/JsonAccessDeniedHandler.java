/*
 * Answers Spring Security authorization failures by writing the ACCESS_PERMISSION_EXCEPTION result
 * through ResponseWriter.
 */
package com.talvero.common.security.handler;

import com.talvero.common.result.ResultCode;
import com.talvero.common.web.util.ResponseWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * 访问拒绝处理器
 * <p>
 * 通用的 Spring Security 授权失败处理
 *
 */
public class JsonAccessDeniedHandler implements AccessDeniedHandler {

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) {
        // The request and the exception are ignored, so every denial gets the same body, whichever
        // rule refused it.
        ResponseWriter.writeError(response, ResultCode.ACCESS_PERMISSION_EXCEPTION);
    }
}
