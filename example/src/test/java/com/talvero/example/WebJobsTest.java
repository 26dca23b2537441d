/*
 * Exercises the host's web layer: the licence gate, readiness and metrics, the repeat-submit and
 * rate guards, client IP lookup, the per-request action context, sort binding, served uploads and
 * JSON read limits. Guard tests call TestEndpoints as a bean after asRequest has bound a mock
 * request and, optionally, a signed-in user to the current thread. Both guards' Redis keys are
 * wiped before each test. The licence flag, security context and request attributes are reset
 * after it, so no test depends on the order they run in.
 */
package com.talvero.example;

import com.talvero.common.context.ActionContext;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.security.model.TokenPair;
import com.talvero.common.support.file.service.impl.LocalFileServiceImpl;
import com.talvero.common.web.HostStatus;
import com.talvero.common.web.filter.ActionContextFilter;
import com.talvero.common.web.ratelimit.RateLimitProperties;
import com.talvero.common.web.util.IPUtils;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import tools.jackson.core.exc.StreamConstraintsException;
import tools.jackson.databind.json.JsonMapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Jobs 14 to 17 and 19 to 23: the licence gate, readiness, the repeat-submit and rate guards, and
 * the web helpers.
 */
class WebJobsTest extends ExampleTestSupport {

    @Autowired
    TestEndpoints endpoints;
    @Autowired
    HostStatus hostStatus;
    @Autowired
    RateLimitProperties rateLimits;
    @Autowired
    LocalFileServiceImpl files;
    @Autowired
    JsonMapper jsonMapper;

    @Autowired
    StringRedisTemplate redis;

    @BeforeEach
    void forgetEarlierCounts() {
        // Both guards keep their counts and locks in Redis under these prefixes, so entries left
        // by earlier tests would otherwise refuse the first calls here.
        redis.delete(redis.keys("rate:limit:*"));
        redis.delete(redis.keys("lock:resubmit:*"));
    }

    @AfterEach
    void reset() {
        // license is shared test-support state; leaving it false would refuse every later request
        // with the licence code.
        license.valid = true;
        SecurityContextHolder.clearContext();
        // asRequest binds a mock request to the thread, which must not carry into other tests.
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * A call as a request from this address, signed in as this user (or anonymous).
     */
    private void asRequest(String remoteAddr, String username, String password) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/api/v1/test/submit");
        request.setRemoteAddr(remoteAddr);
        // The guards see this address only through the thread-bound request attributes, since the
        // endpoint methods take no request argument.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // Cleared first so a user signed in by an earlier asRequest call does not linger when this
        // one is anonymous.
        SecurityContextHolder.clearContext();
        if (username != null) {
            TokenPair tokens = login(username, password);
            SecurityContextHolder.getContext().setAuthentication(sessionService.authenticate(tokens.accessToken()).toAuthentication());
        }
    }

    private static void assertRefused(Callable<?> call, String code) {
        // Guards refuse by throwing BusinessException; the result code tells a repeat-submit
        // refusal from a rate-limit one.
        assertThatThrownBy(call::call).isInstanceOfSatisfying(BusinessException.class,
                e -> assertThat(e.getResultCode().getCode()).isEqualTo(code));
    }

    @Test
    void licenceGateAnswersLicenseRequiredButForExemptPaths() throws Exception {
        license.valid = false;
        var refused = get("/api/v1/anything", null);
        assertThat(refused.statusCode()).isEqualTo(403);
        assertThat(code(refused)).isEqualTo("A0310");
        // Exempt paths still answer normally while the licence is invalid.
        assertThat(get("/api/v1/health", null).statusCode()).isEqualTo(200);
        // Only the absence of the licence code is checked, because this path may answer with some
        // other status here.
        assertThat(get("/api/v1/license/request-code", null).body()).doesNotContain("A0310");
        // OPTIONS must pass the gate too; it is sent through the test's HttpClient directly, with
        // no body.
        var options = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/anything"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(options.body()).doesNotContain("A0310");
    }

    @Test
    void readinessNamesWhatIsFalseAndMetricsReportPoolAndRealtime() throws Exception {
        var ready = get("/api/v1/health/ready", null);
        assertThat(ready.statusCode()).isEqualTo(200);
        // The whole data object is compared as a string, so each check name, its value and their
        // order are all fixed.
        assertThat(json(ready.body()).path("data").toString()).isEqualTo("{\"license\":true,\"database\":true,\"redis\":true}");
        license.valid = false;
        var notReady = get("/api/v1/health/ready", null);
        // Any false check turns readiness into 503, while the body still names which check failed.
        assertThat(notReady.statusCode()).isEqualTo(503);
        assertThat(json(notReady.body()).path("data").path("license").asBoolean()).isFalse();
        assertThat(hostStatus.metrics()).containsKeys("readinessActive", "database", "presence", "realtimeRejected", "realtimeBusRejected");
    }

    @Test
    void repeatSubmitRefusesTheSameCallWithinExpireOnly() throws Exception {
        // The same address and user make the first calls, so only the arguments and the key
        // expression tell them apart.
        asRequest("127.0.0.1", "user", "user123");
        endpoints.submit("A-1");
        // An identical second call within the 2 second expire is refused.
        assertRefused(() -> endpoints.submit("A-1"), "A0506");
        endpoints.submit("A-2");
        endpoints.submitByKey("K-1", "first");
        // The key is #orderNo alone, so a different note still counts as a repeat.
        assertRefused(() -> endpoints.submitByKey("K-1", "second"), "A0506");

        // Another user sending A-1 from the same address is accepted, so the caller is part of the
        // key.
        asRequest("127.0.0.1", "admin", "admin123");
        endpoints.submit("A-1");
        // 2.1 seconds outlasts expire = 2, after which the user's own A-1 is accepted again.
        Thread.sleep(2100);
        asRequest("127.0.0.1", "user", "user123");
        endpoints.submit("A-1");
    }

    @Test
    void rateLimitCountsPerCallerInAWindowWithDefaultsAndAnIpLimit() throws Exception {
        // Anonymous callers are counted by their address.
        asRequest("127.0.0.2", null, null);
        endpoints.limited();
        endpoints.limited();
        // With limit = 2, the third call within the window is refused.
        assertRefused(endpoints::limited, "A0501");
        asRequest("127.0.0.3", null, null);
        // A different address has its own count.
        endpoints.limited();
        Thread.sleep(1100);
        asRequest("127.0.0.2", null, null);
        endpoints.limited();

        asRequest("127.0.0.4", null, null);
        // limitedByDefaults takes its limit from RateLimitProperties, so this loop uses it up
        // exactly and one more call is refused.
        for (int i = 0; i < rateLimits.getDefaultLimit(); i++) {
            endpoints.limitedByDefaults();
        }
        assertRefused(endpoints::limitedByDefaults, "A0501");

        // The per-address limit spans methods: at 1, a single call to limitedByDefaults uses up
        // the address, and limited is then refused.
        int ipLimit = rateLimits.getIp().getLimit();
        rateLimits.getIp().setLimit(1);
        try {
            asRequest("127.0.0.5", null, null);
            endpoints.limitedByDefaults();
            assertRefused(endpoints::limited, "A0501");
        } finally {
            // Restored because RateLimitProperties is the shared bean other tests read.
            rateLimits.getIp().setLimit(ipLimit);
        }
    }

    @Test
    void clientIpAndRegion() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("127.0.0.6");
        assertThat(IPUtils.getIpAddr(request)).isEqualTo("127.0.0.6");
        // The region of a public address is a |-separated string that starts with the country
        // name.
        assertThat(IPUtils.getRegion("8.8.8.8")).startsWith("美国|");
        // Loopback and unparseable input give null rather than an exception.
        assertThat(IPUtils.getRegion("::1")).isNull();
        assertThat(IPUtils.getRegion("junk")).isNull();
    }

    @Test
    void actionContextHoldsTheRequestDuringItOnly() throws Exception {
        String token = login("user", "user123").accessToken();
        // The context holds the method and path but not the query string.
        assertThat(get("/api/v1/test/action?x=1", token).body()).isEqualTo("GET /api/v1/test/action");

        // A path of 301 characters tests the length cap.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/" + "a".repeat(300));
        String[] seen = new String[1];
        // The chain lambda runs inside the filter, so it sees the context while the request is in
        // progress.
        new ActionContextFilter().doFilter(request, new MockHttpServletResponse(), (req, res) -> seen[0] = ActionContext.get());
        // "GET ", a slash and 300 letters make 305 characters, which are cut to 255.
        assertThat(seen[0]).hasSize(255).startsWith("GET /aaa");
        // Once doFilter returns, the context is cleared, so the thread carries nothing into its
        // next request.
        assertThat(ActionContext.get()).isNull();
    }

    @Test
    void sortBindsCommaValuesAsOneElement() throws Exception {
        String token = login("user", "user123").accessToken();
        // A single comma value stays one element, where Spring's default conversion to an array
        // would split it at the comma.
        assertThat(get("/api/v1/test/sort?sort=id,desc", token).body()).isEqualTo("[\"id,desc\"]");
        // Repeated parameters still give one element each.
        assertThat(get("/api/v1/test/sort?sort=name&sort=desc", token).body()).isEqualTo("[\"name\",\"desc\"]");
    }

    @Test
    void localUploadsAreServed() throws Exception {
        // Written under the service's root directory and fetched back through the /uploads/ path.
        Path file = files.getRoot().resolve("test/hello.txt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "hello");
        var served = get("/uploads/test/hello.txt", null);
        assertThat(served.statusCode()).isEqualTo(200);
        assertThat(served.body()).isEqualTo("hello");
    }

    @Test
    void jsonPastTheReadLimitsIsRefused() {
        // 32 nested arrays are read and 33 are refused, so the configured nesting depth limit is
        // 32.
        assertThat(jsonMapper.readTree("[".repeat(32) + "]".repeat(32)).isArray()).isTrue();
        assertThatThrownBy(() -> jsonMapper.readTree("[".repeat(33) + "]".repeat(33)))
                .isInstanceOf(StreamConstraintsException.class).hasMessageContaining("depth");
        // A property name of 129 characters is past the configured name length limit.
        assertThatThrownBy(() -> jsonMapper.readTree("{\"" + "n".repeat(129) + "\":1}"))
                .isInstanceOf(StreamConstraintsException.class).hasMessageContaining("Name length");
    }
}
