package com.talvero.common.web.ratelimit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口限流。
 * <p>
 * 标注在 Controller 方法上。
 * </p>
 *
 * <h3>默认值</h3>
 * 省略 {@link #limit()} 与 {@link #window()} 使用全局默认值
 * （见 {@link RateLimitProperties#getDefaultLimit()} 与
 * {@link RateLimitProperties#getDefaultWindow()}）。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RateLimit {

	/**
	 * 单个时间窗口内允许的最大请求次数。
	 * <p>
	 * 默认使用全局配置值 {@link RateLimitProperties#getDefaultLimit()}。
	 * </p>
	 *
	 * @return 限流次数；默认 0
	 */
	int limit() default 0;

	/**
	 * 时间窗口长度。
	 * <p>
	 * 默认使用全局配置值 {@link RateLimitProperties#getDefaultWindow()}。
	 * </p>
	 *
	 * @return 限流窗口；默认 0
	 */
	int window() default 0;

}
