/*
 * Builds the WxMaService bean from WxMaProperties: appid and secret are always copied, the API
 * host URL only when it is non-blank, so a blank setting keeps the library's default host.
 */
package com.talvero.common.auth.wxma.config;

import cn.binarywang.wx.miniapp.api.WxMaService;
import cn.binarywang.wx.miniapp.api.impl.WxMaServiceImpl;
import cn.binarywang.wx.miniapp.config.impl.WxMaDefaultConfigImpl;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 微信小程序客户端
 */
@Configuration(proxyBeanMethods = false)
public class WxMaConfig {

    @Bean
    public WxMaService wxMaService(WxMaProperties properties) {
        WxMaDefaultConfigImpl config = new WxMaDefaultConfigImpl();
        config.setAppid(properties.getAppid());
        config.setSecret(properties.getSecret());
        if (StringUtils.isNotBlank(properties.getApiHostUrl())) {
            config.setApiHostUrl(properties.getApiHostUrl());
        }
        // The config is attached before the service is returned, so every call made through the
        // bean carries these credentials.
        WxMaService service = new WxMaServiceImpl();
        service.setWxMaConfig(config);
        return service;
    }
}
