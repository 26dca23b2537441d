package com.talvero.common.enums;

/**
 * 日志模块；常量由宿主的业务模块定义。
 */
public enum LogModuleEnum {
}
