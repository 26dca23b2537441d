/*
 * Plain user data returned by the host ports; isEnable may be null, which the code that reads it
 * treats as disabled.
 */
package com.talvero.common.security.model;

import java.util.Set;

import lombok.Data;

/**
 * 宿主端口返回的认证用户信息
 */
@Data
public class SecurityUser {

    private String userId;

    private String username;

    /**
     * 密码哈希
     */
    private String password;

    private String mobile;

    private Boolean isEnable;

    /**
     * 角色编码，不含 ROLE_ 前缀
     */
    private Set<String> roles;
}
