/*
 * Static helpers for random tokens and their SHA-256 hex digests, so raw tokens can be handed to
 * clients while only digests go into Redis keys.
 */
package com.talvero.common.security.token;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/**
 * 令牌生成；Redis 只保存令牌摘要，不保存原文
 */
public final class SecureTokenGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureTokenGenerator() {
    }

    /**
     * 32 个随机字节，URL 安全 Base64、无填充（43 个字符）
     */
    public static String generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * SHA-256 十六进制摘要
     */
    public static String digest(String value) {
        try {
            // The same input always yields the same 64-character lowercase hex string, which is
            // what makes lookup by digest possible.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 6 位数字验证码
     */
    public static String generateCode() {
        // nextInt(1_000_000) gives 0 to 999999 and %06d pads with zeros, so 42 becomes 000042.
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }
}
