/*
 * Fixed catalogue of response codes and messages used by Result and the exceptions. The A codes
 * cover token, captcha, permission, account, license, submission, rate and unified-login failures,
 * the B codes cover system and authentication-service failures, and 00000 means success.
 */
package com.talvero.common.result;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 通用响应码
 */
@Getter
@AllArgsConstructor
public enum ResultCode implements IResultCode {

    SUCCESS("00000", "成功"),

    ACCESS_TOKEN_INVALID("A0230", "访问令牌无效或已过期"),
    REFRESH_TOKEN_INVALID("A0231", "刷新令牌无效或已过期"),
    CAPTCHA_INVALID("A0240", "验证码错误或已失效"),
    ACCESS_PERMISSION_EXCEPTION("A0301", "访问权限异常"),
    ACCOUNT_FROZEN("A0202", "账户已被冻结"),
    LICENSE_REQUIRED("A0310", "系统未授权或授权已失效"),
    DUPLICATE_SUBMISSION("A0506", "请勿重复提交"),
    RATE_LIMITED("A0501", "请求过于频繁，请稍后再试"),
    OIDC_LOGIN_FAILED("A0250", "统一认证登录失败"),
    OIDC_ACCOUNT_NOT_BOUND("A0251", "统一认证账号未关联本系统用户"),
    OIDC_TICKET_INVALID("A0252", "统一认证票据无效或已使用"),

    SYSTEM_ERROR("B0001", "系统执行出错"),
    AUTH_SERVICE_UNAVAILABLE("B0210", "认证服务暂不可用");

    private final String code;

    private final String msg;
}
