package com.talvero.common.support.sms.service;

import com.talvero.common.support.sms.SmsTypeEnum;

import java.util.Map;

/**
 * 短信发送，由短信网关实现
 */
public interface SmsService {

    /**
     * @return 发送成功为 true
     */
    boolean send(String phone, SmsTypeEnum type, Map<String, String> params);
}
