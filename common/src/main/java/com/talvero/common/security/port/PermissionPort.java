package com.talvero.common.security.port;

import java.util.Set;

/**
 * 角色权限查询端口，由宿主实现
 */
public interface PermissionPort {

    /**
     * 角色拥有的权限标识（可含通配符，如 trace:*）
     */
    Set<String> getRolePerms(Set<String> roles);
}
