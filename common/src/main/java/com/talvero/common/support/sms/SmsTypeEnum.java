package com.talvero.common.support.sms;

/**
 * 短信类型
 */
public enum SmsTypeEnum {

    /**
     * 登录验证码
     */
    LOGIN
}
