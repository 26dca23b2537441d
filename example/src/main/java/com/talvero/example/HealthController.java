/*
 * Serves the two health checks: the bare path answers success with "UP" whenever the app can
 * handle a request, and the ready path returns whatever HostStatus builds, including the status
 * code and the per-check map.
 */
package com.talvero.example;

import com.talvero.common.result.Result;
import com.talvero.common.web.HostStatus;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Liveness and readiness: the two paths that LicenseFilter lets through without a licence.
 */
@RestController
@RequestMapping("/api/v1/health")
@RequiredArgsConstructor
public class HealthController {

    private final HostStatus hostStatus;

    @GetMapping
    public Result<String> alive() {
        return Result.success("UP");
    }

    @GetMapping("/ready")
    public ResponseEntity<Result<Map<String, Boolean>>> ready() {
        // No wrapping here, so the HTTP status comes from HostStatus.
        return hostStatus.ready();
    }
}
