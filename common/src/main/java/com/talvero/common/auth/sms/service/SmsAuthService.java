/*
 * Handles SMS login in two calls: sendSmsCode sends a generated code and keeps it in Redis under a
 * per-phone key for five minutes, then loginBySms authenticates phone and code, creates a token
 * pair for the result and sets it in the security context.
 */
package com.talvero.common.auth.sms.service;

import cn.hutool.core.util.StrUtil;

import com.talvero.common.auth.sms.token.SmsAuthenticationToken;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.security.model.TokenPair;
import com.talvero.common.security.session.SessionService;
import com.talvero.common.security.token.SecureTokenGenerator;
import com.talvero.common.support.sms.SmsTypeEnum;
import com.talvero.common.support.sms.service.SmsService;

import java.time.Duration;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class SmsAuthService {

    private final AuthenticationManager authenticationManager;
    private final SessionService sessionService;
    private final SmsService smsService;
    private final RedisTemplate<String, Object> redisTemplate;

    public void sendSmsCode(String phone) {
        String code = SecureTokenGenerator.generateCode();
        // The code is stored only after a successful send, so a failed send leaves any earlier
        // code in Redis as it was.
        if (!smsService.send(phone, SmsTypeEnum.LOGIN, Map.of("code", code))) {
            throw new BusinessException("短信验证码发送失败");
        }

        // Example: phone 123 gives key captcha:sms_login:123; a new send overwrites the prior code
        // and restarts the five-minute expiry.
        String key = StrUtil.format("captcha:sms_login:{}", phone);
        redisTemplate.opsForValue().set(key, code, Duration.ofMinutes(5));
    }

    public TokenPair loginBySms(String phone, String code) {
        SmsAuthenticationToken smsAuthenticationToken = new SmsAuthenticationToken(phone, code);

        // A failed check throws here, so no session is created.
        Authentication authentication = authenticationManager.authenticate(smsAuthenticationToken);

        TokenPair tokenPair = sessionService.create(authentication);

        SecurityContextHolder.getContext().setAuthentication(authentication);

        return tokenPair;
    }
}
