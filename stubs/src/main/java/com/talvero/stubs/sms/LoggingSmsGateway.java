// Stand-in for the SMS gateway, an outside service that cannot be had here: instead of sending a
// text message it writes the message to the log, where a person can read the code.
package com.talvero.stubs.sms;

import com.talvero.common.support.sms.SmsTypeEnum;
import com.talvero.common.support.sms.service.SmsService;

import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Accepts only mainland China mobile numbers (11 digits, 1[3-9] then nine digits), as the real
 * gateway would; anything else is not sent.
 */
@Slf4j
@Component
public class LoggingSmsGateway implements SmsService {

    private static final Pattern MAINLAND_MOBILE = Pattern.compile("1[3-9]\\d{9}");

    @Override
    public boolean send(String phone, SmsTypeEnum type, Map<String, String> params) {
        if (phone == null || !MAINLAND_MOBILE.matcher(phone).matches()) {
            log.warn("SMS stand-in: not sent, {} is not a mainland China mobile number", phone);
            return false;
        }
        log.info("SMS stand-in: delivered to {} type={} params={}", phone, type, params);
        return true;
    }
}
