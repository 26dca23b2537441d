/*
 * Shared security strings for the login path, bearer token prefix and role naming.
 */
package com.talvero.common.constant;

public interface SecurityConstants {

    String LOGIN_PATH = "/api/v1/auth/login";

    /**
     * Token header 前的固定前缀
     */
    String BEARER_TOKEN_PREFIX = "Bearer ";

    /**
     * SpringSecurity 的角色标识前缀
     */
    String ROLE_PREFIX = "ROLE_";

}
