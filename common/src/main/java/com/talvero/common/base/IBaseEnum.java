/*
 * Common contract for enums that expose a value and a label; getEnumByValue scans constants in
 * declaration order and returns the first whose value equals the argument by Objects.equals.
 */
package com.talvero.common.base;

import java.util.Objects;

/**
 * 枚举通用接口
 *
 * @param <T> 枚举值的类型
 */
public interface IBaseEnum<T> {

    T getValue();

    String getLabel();

    /**
     * 根据值获取枚举常量，没有匹配时返回 null
     */
    static <E extends Enum<E> & IBaseEnum<?>> E getEnumByValue(Object value, Class<E> enumClass) {
        for (E constant : enumClass.getEnumConstants()) {
            if (Objects.equals(constant.getValue(), value)) {
                return constant;
            }
        }
        return null;
    }
}
