/*
 * Resolves the username submitted at password login through UserAuthenticationPort and wraps the
 * result in SecurityUserDetails, whose stored hash the password check then compares against.
 */
package com.talvero.common.security.service;

import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.security.port.UserAuthenticationPort;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * 用户名密码登录使用的用户查询
 */
@Service
@RequiredArgsConstructor
public class SecurityUserDetailsService implements UserDetailsService {

    private final UserAuthenticationPort userAuthPort;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        SecurityUser user = userAuthPort.getAuthInfoByUsername(username);
        // A null from the port becomes UsernameNotFoundException, the exception Spring Security
        // expects for an unknown user; a disabled user is still returned, carrying enabled=false.
        if (user == null) {
            throw new UsernameNotFoundException("用户不存在");
        }
        return new SecurityUserDetails(user);
    }
}
