/*
 * Host-implemented link between an external identity, named by provider and subject, and a local
 * user: look it up, bind it, record a login, or resolve a phone number to a user.
 */
package com.talvero.common.auth.port;

import com.talvero.common.security.model.SecurityUser;

/**
 * 第三方身份与本地用户的关联端口，由宿主实现
 */
public interface IdentityPort {

    /**
     * 已关联的用户 ID，未关联时返回 null
     */
    String findUserId(String provider, String subject);

    void markLogin(String provider, String subject);

    /**
     * 按手机号查找用户，不存在时创建，返回用户 ID
     */
    String getOrCreatePhoneUser(String phone);

    void bindIdentity(String userId, String provider, String subject);

    SecurityUser getAuthInfoByUserId(String userId);
}
