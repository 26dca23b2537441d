/*
 * Binds the security.oidc.* settings and validates them at startup, so a blank required value
 * stops the context from loading.
 */
package com.talvero.common.auth.oidc.config;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

// 让 Spring 启动时扫描到，这样就可以直接 @Autowired OidcProperties oidcProperties; 使用了
@Component
@ConditionalOnOidcEnabled
@Validated
// 只读取 security.oidc 前缀下的配置
@ConfigurationProperties(prefix = "security.oidc")
@Data
public class OidcProperties {

    /**
     * Only mirrors the flag that the conditional annotation reads from the property itself.
     */
    private boolean enabled = false;

    /**
     * The value must start with a lowercase letter and can have up to 63 more lowercase letters,
     * digits or hyphens, so "oidc-main" passes.
     */
    @NotBlank
    @Pattern(regexp = "[a-z][a-z0-9-]{0,63}")
    private String provider = "oidc-main";

    @NotBlank
    private String issuer;

    @NotBlank
    private String clientId;

    @NotBlank
    private String clientSecret;

    @NotBlank
    private String frontendCallbackUri;

}
