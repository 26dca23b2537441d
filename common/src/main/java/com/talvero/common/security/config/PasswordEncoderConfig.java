/*
 * Provides the BCrypt PasswordEncoder bean, which hashes new passwords and checks submitted ones
 * against stored hashes such as SecurityUser.password.
 */
package com.talvero.common.security.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 密码编码器；单独声明，避免与 SecurityConfig 循环依赖
 */
@Configuration(proxyBeanMethods = false)
public class PasswordEncoderConfig {

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
