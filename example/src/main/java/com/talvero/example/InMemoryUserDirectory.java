/*
 * Backs the host's login, identity and permission lookups with maps held in memory. Users are
 * keyed by id and found by username or mobile with a linear scan. External identities map a
 * "provider:subject" key to a user id, so a provider login resolves in two steps, and roles expand
 * to permission strings through a fixed table. Bindings and last-login times use the same key
 * format.
 */
package com.talvero.example;

import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.port.PermissionPort;
import com.talvero.common.security.port.UserAuthenticationPort;
import com.talvero.common.util.Uuid7;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * The host's user directory, kept in memory: users, identities bound by provider and subject, and
 * permissions by role. A real host keeps these in its database.
 */
@Component
public class InMemoryUserDirectory implements UserAuthenticationPort, IdentityPort, PermissionPort {

    /**
     * A role missing from this table contributes no permissions; entries are returned as written,
     * wildcards included.
     */
    private static final Map<String, Set<String>> ROLE_PERMS = Map.of(
            "ROOT", Set.of("*"),
            "OPS", Set.of("trace:*"),
            "USER", Set.of("notice:view"));

    private final Map<String, SecurityUser> users = new ConcurrentHashMap<>();
    /**
     * provider + ":" + subject to user id.
     */
    private final Map<String, String> identities = new ConcurrentHashMap<>();
    private final Map<String, Instant> lastLogins = new ConcurrentHashMap<>();

    /**
     * Seeds four users with encoded passwords, one per role plus a disabled one; the tests depend
     * on these ids and usernames.
     */
    public InMemoryUserDirectory(PasswordEncoder passwordEncoder) {
        add("1", "admin", passwordEncoder.encode("admin123"), null, true, "ROOT");
        add("2", "user", passwordEncoder.encode("user123"), "13800138000", true, "USER");
        add("3", "ops", passwordEncoder.encode("ops123"), "13700137000", true, "OPS");
        add("4", "frozen", passwordEncoder.encode("frozen123"), "13900139000", false, "USER");
    }

    /**
     * Stores a single-role user under its id, replacing any user already there, and returns it so
     * callers can read the id.
     */
    private SecurityUser add(String userId, String username, String password, String mobile, boolean enabled, String role) {
        SecurityUser user = new SecurityUser();
        user.setUserId(userId);
        user.setUsername(username);
        user.setPassword(password);
        user.setMobile(mobile);
        user.setIsEnable(enabled);
        user.setRoles(Set.of(role));
        users.put(userId, user);
        return user;
    }

    @Override
    public SecurityUser getAuthInfoByUsername(String username) {
        // An unknown username gives null, not an exception.
        return users.values().stream().filter(user -> user.getUsername().equals(username)).findFirst().orElse(null);
    }

    @Override
    public SecurityUser getAuthInfoByMobile(String mobile) {
        return users.values().stream().filter(user -> mobile.equals(user.getMobile())).findFirst().orElse(null);
    }

    @Override
    public SecurityUser getAuthInfoByProviderAccount(String provider, String openid) {
        String userId = findUserId(provider, openid);
        return userId == null ? null : users.get(userId);
    }

    @Override
    public String findUserId(String provider, String subject) {
        return identities.get(provider + ":" + subject);
    }

    @Override
    public void markLogin(String provider, String subject) {
        lastLogins.put(provider + ":" + subject, Instant.now());
    }

    /**
     * Synchronized so two first logins for the same phone can't both miss the lookup and create
     * two users. A new user gets a generated id, the phone as both username and mobile, no
     * password and the USER role.
     */
    @Override
    public synchronized String getOrCreatePhoneUser(String phone) {
        SecurityUser existing = getAuthInfoByMobile(phone);
        return existing != null ? existing.getUserId() : add(Uuid7.next(), phone, null, phone, true, "USER").getUserId();
    }

    @Override
    public void bindIdentity(String userId, String provider, String subject) {
        // Only existing users can be bound; binding the same provider and subject again moves it
        // to the new user.
        if (!users.containsKey(userId)) {
            throw new IllegalArgumentException("用户不存在");
        }
        identities.put(provider + ":" + subject, userId);
    }

    @Override
    public SecurityUser getAuthInfoByUserId(String userId) {
        return users.get(userId);
    }

    @Override
    public Set<String> getRolePerms(Set<String> roles) {
        // Takes the union over all roles, e.g. {OPS, USER} gives trace:* and notice:view.
        return roles.stream()
                .flatMap(role -> ROLE_PERMS.getOrDefault(role, Set.of()).stream())
                .collect(Collectors.toUnmodifiableSet());
    }
}
