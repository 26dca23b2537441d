/*
 * Adds test-only endpoints to the host. The two GET mappings are reached over HTTP. The unmapped
 * methods are called directly on the injected bean, so that the behaviour bound to their
 * repeat-submit and rate-limit annotations applies.
 */
package com.talvero.example;

import com.talvero.common.context.ActionContext;
import com.talvero.common.web.ratelimit.RateLimit;
import com.talvero.common.web.repeatsubmit.RepeatSubmit;

import lombok.Data;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Host endpoints that exist only in the tests, marked the way a host marks its controllers.
 */
@RestController
public class TestEndpoints {

    @Data
    public static class SortQuery {
        private String[] sort;
    }

    @GetMapping("/api/v1/test/action")
    public String action() {
        return ActionContext.get();
    }

    @GetMapping("/api/v1/test/sort")
    public String[] sort(SortQuery query) {
        return query.getSort();
    }

    /**
     * expire = 2 is the span WebJobsTest waits out with a 2.1 second sleep.
     */
    @RepeatSubmit(expire = 2)
    public String submit(String orderNo) {
        return orderNo;
    }

    /**
     * The key expression uses only orderNo, so calls with the same orderNo collide whatever the
     * note.
     */
    @RepeatSubmit(key = "#orderNo")
    public String submitByKey(String orderNo, String note) {
        return orderNo;
    }

    @RateLimit(limit = 2, window = 1)
    public String limited() {
        return "ok";
    }

    @RateLimit
    public String limitedByDefaults() {
        return "ok";
    }
}
