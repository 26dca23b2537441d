/*
 * Pins the window rule shared by the default window and the per-IP window. A duration must be
 * positive, a whole number of milliseconds and at most one day, and null is invalid. The rule is
 * exposed through windowValid getters, so Bean Validation reports each window under its own
 * property path.
 */
package com.talvero.common.web.ratelimit;

import static org.assertj.core.api.Assertions.*;

import jakarta.validation.Validation;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class RateLimitPropertiesTest {
    private final RateLimitProperties properties = new RateLimitProperties();

    private boolean valid(Duration window) {
        properties.setDefaultWindow(window);
        properties.getIp().setWindow(window);
        // Both settings must agree on every input, which shows that one rule serves both.
        assertThat(properties.getIp().isWindowValid()).isEqualTo(properties.isWindowValid());
        return properties.isWindowValid();
    }

    @Test
    void windowIsWholeMillisecondsUpToOneDay() {
        assertThat(valid(Duration.ofMillis(1))).isTrue();
        assertThat(valid(Duration.ofDays(1))).isTrue();
        for (Duration bad : new Duration[] {Duration.ZERO, Duration.ofMillis(-1),
                Duration.ofDays(1).plusMillis(1), Duration.ofNanos(1_500_000), null})
            assertThat(valid(bad)).as(String.valueOf(bad)).isFalse();
    }

    @Test
    void validatorReportsBothWindows() {
        properties.setDefaultWindow(Duration.ZERO);
        // One second plus one nanosecond is not a whole number of milliseconds, so the nested ip
        // window fails alongside the zero default.
        properties.getIp().setWindow(Duration.ofSeconds(1).plusNanos(1));
        try (var factory = Validation.buildDefaultValidatorFactory()) {
            assertThat(factory.getValidator().validate(properties))
                    .extracting(violation -> violation.getPropertyPath().toString())
                    .containsExactlyInAnyOrder("windowValid", "ip.windowValid");
        }
    }
}
