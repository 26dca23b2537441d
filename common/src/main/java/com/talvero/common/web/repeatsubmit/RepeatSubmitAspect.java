package com.talvero.common.web.repeatsubmit;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.json.JSONUtil;

import com.talvero.common.exception.BusinessException;
import com.talvero.common.result.ResultCode;
import com.talvero.common.security.util.SecurityUtils;
import com.talvero.common.web.util.IPUtils;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

/**
 * 防重复提交切面。
 * 用户能通过 {@link SecurityUtils 用户上下文} 获取用户时，
 * 以"用户 ID（未登录时为 IP）+ 接口 method:URI + 参数摘要"组成锁标识，保证不同登录用户不会互相干扰。
 * 防重提交有两种模式：默认模式和自定义模式，具体解析规则见 {@link RepeatSubmit} 的注释说明。
 */
@Aspect
@Component
@RequiredArgsConstructor
public class RepeatSubmitAspect {

    private final StringRedisTemplate redis;

    /**
     * SpEL 表达式解析需要用到的解析器
     */
    private static final ExpressionParser SPEL_PARSER = new SpelExpressionParser();

    /**
     * 方法参数名发现器
     */
    private static final ParameterNameDiscoverer PARAMETER_NAME_DISCOVERER = new DefaultParameterNameDiscoverer();

    /**
     * 计算默认参数摘要时需要忽略的参数类型。
     */
    private static final List<Class<?>> EXCLUDED_PARAM_TYPES = List.of(
            ServletRequest.class,
            ServletResponse.class,
            MultipartFile.class,
            BindingResult.class
    );

    /**
     * 防重提交切面拦截（使用注解）
     */
    @Pointcut("@annotation(repeatSubmit)")
    public void repeatSubmitPointCut(RepeatSubmit repeatSubmit) {
    }

    /**
     * 方法执行环绕通知：
     * <p>
     * 1、构建全局唯一的锁标识（获取请求基础信息，并根据情况添加上下文信息）<br>
     * 2、使用 Redis 存储唯一锁标识，指定其存活时长，确保相同操作在指定时长内无法再处理<br>
     * 3、已有重复提交请求，抛出异常 <br>
     * 4、继续执行请求操作
     *
     * @param pjp          连接点
     * @param repeatSubmit 注解实例
     * @return 执行目标方法的返回值
     */
    @SuppressWarnings("Duplicates")
    @Around(value = "repeatSubmitPointCut(repeatSubmit)", argNames = "pjp,repeatSubmit")
    public Object handleRepeatSubmit(ProceedingJoinPoint pjp, RepeatSubmit repeatSubmit) throws Throwable {
        // The key is built before locking, so a failing SpEL expression or serialization aborts
        // without writing to Redis. An example key is lock:resubmit:user:42:POST:/orders followed
        // by a 64-character hex digest.
        String lockKey = buildLockKey(pjp, repeatSubmit);

        // 尝试设置锁（不存在才设置并加入过期时间），若锁已存在则为重复提交，阻止请求继续执行
        Boolean setResult = redis.opsForValue().setIfAbsent(lockKey, "1", Duration.ofSeconds(repeatSubmit.expire()));
        // A null result is treated as a duplicate just like FALSE. The key is never deleted here.
        // It only expires, so even a retry after a failed call is rejected until expire seconds
        // pass.
        if (!Boolean.TRUE.equals(setResult)) {
            throw new BusinessException(ResultCode.DUPLICATE_SUBMISSION);
        }

        // 允许后续继续操作
        return pjp.proceed();
    }

    /**
     * 构建防重提交的分布式锁 key
     * <p>
     * 绑定用户上下文、请求基础信息、业务唯一标识，保证不会互相影响造成误拦截。
     *
     * @param pjp          连接点
     * @param repeatSubmit 注解实例
     * @return 分布式锁 key
     */
    private String buildLockKey(ProceedingJoinPoint pjp, RepeatSubmit repeatSubmit) {
        // 从请求上下文中获取 uri 和 method 作为重复提交的唯一标识，后续结合全局锁前缀、锁的具体信息，组成全局唯一的锁标识 key，用于存储到 Redis。
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        // 用户或 IP 标识
        String userIdentifier = getUserIdentifier(request);
        // 请求接口：请求方式 + URI
        String requestIdentifier = StrUtil.join(":", request.getMethod(), request.getRequestURI());
        // 此处计算的是自定义 key 或参数摘要，采用 SHA-256 生成 HASH 以避免出现特殊字符。
        String requestFingerprint = StrUtil.isNotBlank(repeatSubmit.key())
                ? DigestUtil.sha256Hex(evaluateKey(pjp, repeatSubmit.key()))
                : DigestUtil.sha256Hex(JSONUtil.toJsonStr(filterArgs(pjp)));

        // 拼接锁前缀，并组装锁标识
        return StrUtil.format("lock:resubmit:{}:{}", userIdentifier, requestIdentifier + ":" + requestFingerprint);
    }

    /**
     * 过滤切面参数中 EXCLUDED_PARAM_TYPES 指定类型的参数（Request、Response、MultipartFile、BindingResult）。
     *
     * @param pjp 连接点
     * @return 排除指定类型剩余的业务方法原始参数列表
     */
    private Object[] filterArgs(ProceedingJoinPoint pjp) {
        // Instances of the excluded types are dropped before serialization. Null arguments pass
        // through and appear as null in the JSON, so they still affect the digest.
        return Arrays.stream(pjp.getArgs())
                .filter(a -> a == null || EXCLUDED_PARAM_TYPES.stream()
                        .noneMatch(t -> t.isInstance(a)))
                .toArray();
    }

    /**
     * 使用 SpEL 表达式解析方法参数，作为过滤重复提交的唯一 key（如：#param.userId、#id）。
     * 表达式已在注解字段 {@link RepeatSubmit#key()} 定义。
     *
     * @param pjp      连接点
     * @param spelExpr SpEL 表达式
     * @return key 生成的唯一 key
     */
    private String evaluateKey(ProceedingJoinPoint pjp, String spelExpr) {
        // Parameter names come from the discoverer. Without compiled parameter names, #name
        // resolves to null, while the positional forms #p0 and #a0 still work.
        Method method = ((MethodSignature) pjp.getSignature()).getMethod();
        EvaluationContext context = new MethodBasedEvaluationContext(
                pjp.getTarget(), method, pjp.getArgs(), PARAMETER_NAME_DISCOVERER);
        // The expression is parsed on every call. A null result becomes "", so all calls that
        // yield null share one digest for the same user and URI.
        Object result = SPEL_PARSER.parseExpression(spelExpr).getValue(context);
        return (result != null) ? result.toString() : "";
    }

    /**
     * 获取用户标识。
     * <p>
     * 用户标识：
     * 如果当前请求已登录，则取登录用户 ID。<br>
     * 若未登录，则取请求的真实 IP 作为标识。
     *
     * @param request Servlet 请求
     * @return 根据是否登录为用户 ID 或请求 IP 地址
     */
    private String getUserIdentifier(HttpServletRequest request) {
        // The user: and ip: prefixes keep the two kinds of identifier apart. Anonymous callers
        // behind one shared IP share their locks.
        String userId = SecurityUtils.getUserId();
        return userId != null ? "user:" + userId : "ip:" + IPUtils.getIpAddr(request);
    }
}
