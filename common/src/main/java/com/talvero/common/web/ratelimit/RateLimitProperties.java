package com.talvero.common.web.ratelimit;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.time.Duration;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * 全局接口限流配置。
 * <p>
 * 每个需要限流的方法通过注解 {@link RateLimit} 配置。
 * </p>
 */
@Getter
@Setter
@Validated
@Component
@EqualsAndHashCode
@ToString
@ConfigurationProperties(prefix = "rate-limit")
public class RateLimitProperties {

	/**
	 * 全局默认限流次数（单位时间窗口内最大请求数）。
	 * <p>
	 * 当接口未配置 {@link RateLimit} 注解的 {@code limit} 值时使用此默认值。
	 * 最小值为 1，不允许配置为 0 或负数。
	 * </p>
	 */
	@Min(1)
	private int defaultLimit = 5;

	/**
	 * 全局默认限流窗口（请求统计时间周期）。
	 * <p>
	 * 当接口未配置 {@link RateLimit} 注解的 {@code window} 值时使用此默认值。
	 * 必须为不超过一天的正整数毫秒。
	 * </p>
	 */
	@NotNull
	private Duration defaultWindow = Duration.ofSeconds(60);

	/**
	 * IP 维度的限流配置。
	 * <p>
	 * 可通过 {@code enabled} 开关关闭。
	 * </p>
	 */
	@Valid
	@NotNull
	private Ip ip = new Ip();

	/**
	 * IP 维度限流配置。
	 */
	@Getter
	@Setter
	@EqualsAndHashCode
	@ToString
	public static class Ip {

		/**
		 * 是否启用 IP 限流。
		 */
		private boolean enabled = true;

		/**
		 * 单个时间窗口内允许的最大请求次数。
		 * <p>
		 * 最小值为 1，不允许配置为 0 或负数。
		 * </p>
		 */
		@Min(1)
		private int limit = 1000;

		/**
		 * 时间窗口长度。
		 * <p>
		 * 例如 {@code Duration.ofSeconds(60)} 或 {@code Duration.ofMinutes(5)}。
		 * 必须为不超过一天的正整数毫秒。
		 * </p>
		 */
		@NotNull
		private Duration window = Duration.ofSeconds(60);

		/**
		 * Bean Validation checks this getter as the property windowValid. A failure reports this
		 * message for ip.window.
		 */
		@AssertTrue(message = "IP 限流窗口须为正整数毫秒且不超过一天")
		public boolean isWindowValid() {
			return RateLimitProperties.validWindow(window);
		}

	}

	/**
	 * This is the same check as for ip.window, applied to defaultWindow when the properties are
	 * bound.
	 */
	@AssertTrue(message = "限流窗口须为正整数毫秒且不超过一天")
	public boolean isWindowValid() {
		return validWindow(defaultWindow);
	}

	/**
	 * The window must be from 1 ms to 1 day inclusive, with no part below a millisecond. For
	 * example, 1.5 ms fails (nano 500000), 2.001 s passes (nano 1000000), and null fails.
	 */
	private static boolean validWindow(Duration window) {
		return window != null
				&& window.compareTo(Duration.ofMillis(1)) >= 0
				&& window.compareTo(Duration.ofDays(1)) <= 0
				&& window.getNano() % 1_000_000 == 0;
	}

}
