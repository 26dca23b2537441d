package com.talvero.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表约束注解
 * 标注在实体类上，声明参与约束的字段名
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TableConstraints {
    /**
     * 参与约束的字段名数组
     *
     * @return 字段名数组
     */
    String[] value();
}
