/*
 * Issues and checks one-time image captchas kept in Redis. generate draws a 120x40 line captcha
 * with 4 characters, stores its text for two minutes under a Redis key built from a random token,
 * and returns the raw token with the image. validate must receive that same token; it removes the
 * entry in the same call and compares case-insensitively.
 */
package com.talvero.common.auth.password.service;

import cn.hutool.captcha.CaptchaUtil;
import cn.hutool.captcha.LineCaptcha;
import cn.hutool.core.util.StrUtil;

import com.talvero.common.security.token.SecureTokenGenerator;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 登录图形验证码：生成后保存在 Redis，校验一次即删除
 */
@Service
@RequiredArgsConstructor
public class CaptchaService {

    private static final Duration CAPTCHA_TTL = Duration.ofMinutes(2);

    private final StringRedisTemplate redis;

    /**
     * @return 验证码 key 与 Base64 PNG 图片（data URI）
     */
    public Captcha generate() {
        LineCaptcha captcha = CaptchaUtil.createLineCaptcha(120, 40, 4, 20);
        String key = SecureTokenGenerator.generate();
        redis.opsForValue().set(getKey(key), captcha.getCode(), CAPTCHA_TTL);
        return new Captcha(key, captcha.getImageBase64Data());
    }

    /**
     * 取出并删除，忽略大小写比较；空值、错误或已使用均返回 false
     */
    public boolean validate(String key, String code) {
        if (StrUtil.isBlank(key) || StrUtil.isBlank(code)) {
            return false;
        }
        // getAndDelete consumes the entry even when the code is wrong, so a failed guess needs a
        // new captcha.
        String expected = redis.opsForValue().getAndDelete(getKey(key));
        return expected != null && expected.equalsIgnoreCase(code.trim());
    }

    private String getKey(String key) {
        // The Redis key holds only the SHA-256 digest of the client's key, never the key itself.
        return "captcha:login:" + SecureTokenGenerator.digest(key);
    }

    public record Captcha(String captchaKey, String captchaBase64) {
    }
}
