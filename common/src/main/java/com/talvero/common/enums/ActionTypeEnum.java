package com.talvero.common.enums;

/**
 * 操作类型；常量由宿主的业务模块定义。
 */
public enum ActionTypeEnum {
}
