/*
 * Authenticates SmsAuthenticationToken requests by matching the submitted code against the one
 * stored in Redis under captcha:sms_login:{phone}, then loading the user by mobile through
 * UserAuthenticationPort. The stored code is removed on the first read whether or not it matches,
 * so each code allows one try. Success returns an authenticated token whose principal is
 * SecurityUserDetails and whose authorities are its prefixed roles.
 */
package com.talvero.common.auth.sms.provider;

import cn.hutool.core.util.StrUtil;

import com.talvero.common.auth.sms.exception.SmsCaptchaException;
import com.talvero.common.auth.sms.token.SmsAuthenticationToken;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.security.port.UserAuthenticationPort;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * 短信验证码认证：验证码取出即删除（SmsAuthService 以 captcha:sms_login:{phone} 写入），每个验证码只能尝试一次
 */
@RequiredArgsConstructor
public class SmsAuthenticationProvider implements AuthenticationProvider {

    private final UserAuthenticationPort userAuthPort;
    private final RedisTemplate<String, Object> redisTemplate;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String phone = (String) authentication.getPrincipal();
        String code = (String) authentication.getCredentials();
        if (StrUtil.isBlank(phone) || StrUtil.isBlank(code)) {
            throw new SmsCaptchaException("验证码不能为空");
        }
        // The value comes back through the JSON-serializing template as an Object, so it matches
        // only if it was stored as the same String; a missing or expired key yields null and fails
        // equals.
        Object cacheCode = redisTemplate.opsForValue().getAndDelete(StrUtil.format("captcha:sms_login:{}", phone));
        if (!code.equals(cacheCode)) {
            throw new SmsCaptchaException("验证码错误或已失效");
        }

        SecurityUser user = userAuthPort.getAuthInfoByMobile(phone);
        if (user == null) {
            throw new UsernameNotFoundException("用户不存在");
        }
        // A null isEnable is treated the same as false, so the user counts as disabled.
        if (!Boolean.TRUE.equals(user.getIsEnable())) {
            throw new DisabledException("用户已被禁用");
        }
        SecurityUserDetails userDetails = new SecurityUserDetails(user);
        return SmsAuthenticationToken.authenticated(userDetails, userDetails.getAuthorities());
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return SmsAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
