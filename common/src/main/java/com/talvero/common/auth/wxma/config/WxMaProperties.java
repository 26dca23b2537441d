/*
 * Binds the wx.miniapp settings for a WeChat mini program client and validates them on binding.
 */
package com.talvero.common.auth.wxma.config;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Data
@Component
@Validated
@ConfigurationProperties(prefix = "wx.miniapp")
public class WxMaProperties {

    /**
     * Must start with a lowercase letter, followed by up to 63 lowercase letters, digits or
     * hyphens, so 1 to 64 characters.
     */
    @NotBlank
    @Pattern(regexp = "[a-z][a-z0-9-]{0,63}")
    private String provider = "wechat-mini-main";
    /**
     * 小程序的appid
     */
    private String appid;

    /**
     * 小程序的Secret
     */
    private String secret;

    /**
     * 微信接口地址；为空时使用 WxJava 默认地址
     */
    private String apiHostUrl;
}
