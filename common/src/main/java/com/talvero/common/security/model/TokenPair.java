package com.talvero.common.security.model;

/**
 * 访问令牌与刷新令牌；expiresIn 为访问令牌的有效秒数
 */
public record TokenPair(String accessToken, String refreshToken, String tokenType, long expiresIn) {
}
