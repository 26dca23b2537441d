/*
 * Shared system-wide constants for the root node id, default password and root role code.
 */
package com.talvero.common.constant;

public interface SystemConstants {

    /**
     * 根节点ID
     */
    String ROOT_NODE_ID = "0";

    /**
     * 默认密码：123456
     */
    String DEFAULT_PASSWORD = "123456";

    /**
     * 网站管理员角色编码: ROOT
     */
    String ROOT_ROLE_CODE = "ROOT";
}
