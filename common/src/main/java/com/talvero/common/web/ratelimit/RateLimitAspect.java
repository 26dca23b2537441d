/*
 * Around every method annotated with RateLimit, counts calls in Redis and throws RATE_LIMITED
 * before the method runs once a counter passes its limit. An optional per-IP counter shared by all
 * annotated methods is checked first, then a counter per caller and method; both use fixed windows
 * that start at the first hit.
 */
package com.talvero.common.web.ratelimit;

import com.talvero.common.exception.BusinessException;
import com.talvero.common.result.ResultCode;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.common.web.util.IPUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 接口限流切面。
 * 以"用户 ID（未登录时为 IP）+ 方法"计数，固定时间窗口保存在 Redis；
 * 开启 rate-limit.ip.enabled 时，另按 IP 对所有限流接口合并计数。
 */
@Aspect
@Component
@RequiredArgsConstructor
public class RateLimitAspect {

    /**
     * 原子计数：首次计数时设置窗口过期时间（毫秒）
     */
    private static final DefaultRedisScript<Long> COUNT = new DefaultRedisScript<>(
            "local c = redis.call('INCR', KEYS[1]); if c == 1 then redis.call('PEXPIRE', KEYS[1], ARGV[1]) end; return c",
            Long.class);

    private final StringRedisTemplate redis;
    private final RateLimitProperties properties;

    @Pointcut("@annotation(rateLimit)")
    public void rateLimitPointCut(RateLimit rateLimit) {
    }

    @Around(value = "rateLimitPointCut(rateLimit)", argNames = "pjp,rateLimit")
    public Object handleRateLimit(ProceedingJoinPoint pjp, RateLimit rateLimit) throws Throwable {
        // Requires a servlet request bound to the current thread; the IP is taken from it for both
        // counters.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String ip = IPUtils.getIpAddr(request);

        if (properties.getIp().isEnabled()) {
            // The IP counter is incremented even when the per-method check then rejects the call.
            check("rate:limit:ip:" + ip, properties.getIp().getLimit(), properties.getIp().getWindow());
        }

        Method method = ((MethodSignature) pjp.getSignature()).getMethod();
        String userId = SecurityUtils.getUserId();
        // Signed-in users are counted by user ID whatever their IP, and anonymous callers by IP.
        String caller = userId != null ? "user:" + userId : "ip:" + ip;
        // A limit or window of zero or less on the annotation falls back to the configured
        // defaults; the annotation's window is in seconds.
        int limit = rateLimit.limit() > 0 ? rateLimit.limit() : properties.getDefaultLimit();
        Duration window = rateLimit.window() > 0 ? Duration.ofSeconds(rateLimit.window()) : properties.getDefaultWindow();
        // Example key: rate:limit:user:42:{class}#create; overloads sharing a method name share
        // one counter.
        check("rate:limit:" + caller + ":" + method.getDeclaringClass().getName() + "#" + method.getName(), limit, window);

        return pjp.proceed();
    }

    private void check(String key, int limit, Duration window) {
        // INCR and PEXPIRE run atomically in the script, and the expiry is set only when the count
        // is 1, so with limit 5 and a 60-second window calls 1 to 5 pass and the sixth fails until
        // the key expires.
        Long count = redis.execute(COUNT, List.of(key), String.valueOf(window.toMillis()));
        // A null reply is also treated as over the limit.
        if (count == null || count > limit) {
            throw new BusinessException(ResultCode.RATE_LIMITED);
        }
    }
}
