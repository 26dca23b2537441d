/*
 * Configures the general-purpose Redis template for arbitrary object values, such as the SMS codes
 * read in SmsAuthenticationProvider; code using StringRedisTemplate is unaffected.
 */
package com.talvero.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJacksonJsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Redis 配置
 */
@Configuration(proxyBeanMethods = false)
public class RedisConfig {

    /**
     * 字符串键、JSON 值；字符串值读回时仍是同一个 String。
     * 名为 redisTemplate，替代 Spring Boot 默认的 RedisTemplate&lt;Object, Object&gt;。
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        // One JSON serializer instance serves both plain values and hash values, so both use the
        // same stored format.
        GenericJacksonJsonRedisSerializer json = GenericJacksonJsonRedisSerializer.builder().build();
        // Plain string keys keep names like captcha:sms_login:{phone} readable and identical to
        // keys written through StringRedisTemplate.
        template.setKeySerializer(RedisSerializer.string());
        template.setHashKeySerializer(RedisSerializer.string());
        template.setValueSerializer(json);
        template.setHashValueSerializer(json);
        return template;
    }
}
