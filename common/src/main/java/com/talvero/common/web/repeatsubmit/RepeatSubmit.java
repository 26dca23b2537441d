package com.talvero.common.web.repeatsubmit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 防重复提交。
 * <p>
 * 标注在 Controller 方法上，默认锁标识为 {@code lock:resubmit:用户或IP标识:requestMethod:requestUri:hash}，
 * 其中 {@code hash} 为所有业务请求参数（排除 {@code ServletRequest}、{@code ServletResponse}、
 * {@code MultipartFile}、{@code BindingResult}）经 JSON 序列化后的 SHA-256 摘要。</p>
 * <p>
 * 配置 {@link #key()} 时，{@code hash} 为该 SpEL 表达式求值结果的 SHA-256 摘要。</p>
 *
 * <h3>使用示例</h3>
 * <pre>
 * //示例 1：使用默认策略（整个请求的所有业务参数摘要）
 * &#64;RepeatSubmit
 * public R&lt;Void&gt; submit(&#64;RequestBody OrderDto dto) { ... }
 *
 * //示例 2：自定义 key（以订单号标识幂等性）
 * &#64;RepeatSubmit(expire = 30, key = "#orderNo")
 * public R&lt;Void&gt; submitOrder(&#64;RequestParam String orderNo) { ... }
 *
 * //示例 3：多字段组合 key
 * &#64;RepeatSubmit(key = "#dto.type + ':' + #dto.targetId")
 * public R&lt;Void&gt; submitForm(&#64;RequestBody FormDto dto) { ... }
 * </pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RepeatSubmit {

	/**
	 * 锁超时时间（秒）。
	 * <p>
	 * 超时时间内同一请求将被拒绝，单位为秒。默认 5 秒，按业务处理耗时合理调整。
	 * </p>
	 *
	 * @return 锁超时时间（秒）
	 */
	int expire() default 5;

	/**
	 * 自定义锁 key，支持 SpEL 表达式。
	 * <p>
	 * 不填默认使用请求方法名 + URI + 参数摘要（SHA-256）。
	 * </p>
	 *
	 * @return 自定义锁标识 SpEL 表达式
	 */
	String key() default "";

}
