/*
 * Single check of whether the system's license currently holds.
 */
package com.talvero.common.support.license;

/**
 * 系统授权状态；由授权模块提供实现
 */
public interface LicenseService {

    boolean isValid();
}
