/*
 * Host-side user lookup for password, SMS and provider-account login, each keyed by a different
 * identifier.
 */
package com.talvero.common.security.port;

import com.talvero.common.security.model.SecurityUser;

/**
 * 登录时查询用户的端口，由宿主实现；未找到时返回 null
 */
public interface UserAuthenticationPort {

    SecurityUser getAuthInfoByUsername(String username);

    SecurityUser getAuthInfoByMobile(String mobile);

    /**
     * 按第三方身份（如小程序 openid）查询已绑定的用户
     */
    SecurityUser getAuthInfoByProviderAccount(String provider, String openid);
}
