/*
 * Registers a servlet filter that rejects requests with the LICENSE_REQUIRED result unless the
 * license service reports a valid license. CORS preflight (OPTIONS) requests, the two health
 * endpoints, the error path and GET of the request-code endpoint pass anyway, so probes and
 * license activation work before a license exists.
 */
package com.talvero.common.support.license;

import com.talvero.common.result.ResultCode;
import com.talvero.common.web.util.ResponseWriter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.filter.OncePerRequestFilter;

@Configuration(proxyBeanMethods = false)
public class LicenseFilter {

    @Bean
    FilterRegistrationBean<OncePerRequestFilter> licenseFilterRegistration(LicenseService license) {
        OncePerRequestFilter filter = new OncePerRequestFilter() {
            @Override
            protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
                    throws ServletException, IOException {
                String path = request.getServletPath();
                // The servlet path can be empty, depending on the servlet mapping. The path is
                // then rebuilt from the URI minus the context path; for example, context /app and
                // URI /app/api/v1/health give /api/v1/health.
                if (path.isEmpty()) {
                    path = request.getRequestURI().substring(request.getContextPath().length());
                }
                // Exempt cases are tested before license.isValid(), so short-circuiting means they
                // never call the license service.
                if ("OPTIONS".equals(request.getMethod())
                        || path.equals("/api/v1/health")
                        || path.equals("/api/v1/health/ready")
                        || ("GET".equals(request.getMethod()) && path.equals("/api/v1/license/request-code"))
                        || path.equals("/error")
                        || license.isValid()) {
                    chain.doFilter(request, response);
                    return;
                }
                ResponseWriter.writeError(response, ResultCode.LICENSE_REQUIRED);
            }
        };
        FilterRegistrationBean<OncePerRequestFilter> registration = new FilterRegistrationBean<>(filter);
        // A negative order places this filter ahead of registrations with higher order values.
        registration.setOrder(-102);
        return registration;
    }
}
