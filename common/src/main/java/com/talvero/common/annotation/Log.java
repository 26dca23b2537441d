package com.talvero.common.annotation;

import com.talvero.common.enums.ActionTypeEnum;
import com.talvero.common.enums.LogModuleEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 审计日志记录注解，用于标记需要记录操作日志的方法
 * Audit Log Annotation
 *
 * <p>注解参数必须提供 {@code module} 和 {@code value}，其他可选。</p>
 *
 * @see LogModuleEnum
 * @see ActionTypeEnum
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface Log {

    /**
     * 模块名称，必填，用于分类日志模块
     *
     * @return LogModuleEnum 模块枚举
     */
    LogModuleEnum module();

    /**
     * 操作类型，必填，表示方法执行的动作
     *
     * @return ActionTypeEnum 操作类型枚举
     */
    ActionTypeEnum value();

    /**
     * 可选日志标题
     *
     * @return 日志标题字符串
     */
    String title() default "";

    /**
     * 可选备注字段，用于记录额外信息或上下文描述
     *
     * @return 日志备注字符串
     */
    String content() default "";
}
