/*
 * Adapts SecurityUser to Spring Security's UserDetails by copying its fields once, at
 * construction. Roles become authorities by prefixing ROLE_PREFIX; a null role set yields no
 * authorities, and enabled is true only when isEnable is Boolean.TRUE.
 */
package com.talvero.common.security.model;

import com.talvero.common.constant.SecurityConstants;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Spring Security 用户对象
 */
@Getter
public class SecurityUserDetails implements UserDetails {

    private final String userId;

    private final String username;

    private final String password;

    private final boolean enabled;

    private final Set<SimpleGrantedAuthority> authorities;

    public SecurityUserDetails(SecurityUser user) {
        this.userId = user.getUserId();
        this.username = user.getUsername();
        this.password = user.getPassword();
        this.enabled = Boolean.TRUE.equals(user.getIsEnable());
        Set<String> roles = user.getRoles() == null ? Set.of() : user.getRoles();
        // For example roles {admin} become a single authority ROLE_PREFIX + admin; the result is a
        // new unmodifiable set, so later changes to the source roles do not reach it.
        this.authorities = roles.stream()
                .map(role -> new SimpleGrantedAuthority(SecurityConstants.ROLE_PREFIX + role))
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }
}
