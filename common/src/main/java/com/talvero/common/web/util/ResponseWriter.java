/*
 * Writes a JSON failure body straight onto a servlet response, for code that runs outside MVC
 * handling such as filters. It picks the HTTP status from the result code, sets the JSON content
 * type and UTF-8, then serializes Result.failed with a private mapper.
 */
package com.talvero.common.web.util;

import com.talvero.common.result.Result;
import com.talvero.common.result.ResultCode;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;

import tools.jackson.databind.json.JsonMapper;

/**
 * 在过滤器等 MVC 之外的位置直接写出 JSON 错误响应
 */
public final class ResponseWriter {

    /**
     * Built once from builder defaults rather than taken from the Spring context, so Jackson
     * settings configured for MVC do not shape this output.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private ResponseWriter() {
    }

    public static void writeError(HttpServletResponse response, ResultCode resultCode) {
        // Only the listed codes get a specific status; every other code, including any added to
        // ResultCode later, falls to 400.
        response.setStatus(switch (resultCode) {
            case ACCESS_TOKEN_INVALID -> HttpServletResponse.SC_UNAUTHORIZED;
            case ACCESS_PERMISSION_EXCEPTION, LICENSE_REQUIRED -> HttpServletResponse.SC_FORBIDDEN;
            case AUTH_SERVICE_UNAVAILABLE -> HttpServletResponse.SC_SERVICE_UNAVAILABLE;
            // Too Many Requests is written as a bare 429.
            case RATE_LIMITED -> 429;
            default -> HttpServletResponse.SC_BAD_REQUEST;
        });
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The encoding is set before getWriter is called, because the servlet writer fixes its
        // charset when it is first obtained.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        try {
            response.getWriter().write(JSON.writeValueAsString(Result.failed(resultCode)));
            response.getWriter().flush();
        } catch (IOException e) {
            // The method declares no checked exceptions, so a failed write surfaces as
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }
}
