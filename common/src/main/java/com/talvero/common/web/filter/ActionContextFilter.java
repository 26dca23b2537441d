/*
 * Stores each request's method and URI, such as "POST /orders", in ActionContext while the rest of
 * the filter chain runs, then clears it.
 */
package com.talvero.common.web.filter;

import com.talvero.common.context.ActionContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 把 "HTTP 方法 + 路径"（最长 255 个字符）写入 {@link ActionContext}，请求结束后清理。
 */
@Component
public class ActionContextFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String action = request.getMethod() + " " + request.getRequestURI();
        // Keeps at most the first 255 characters: a 300-character action is cut to 255, and
        // shorter ones stay whole.
        ActionContext.set(action.substring(0, Math.min(action.length(), 255)));
        try {
            chain.doFilter(request, response);
        } finally {
            // Clearing in finally stops this request's value from carrying over, even when the
            // chain throws.
            ActionContext.clear();
        }
    }

}
