/*
 * Stored ticket payload, with userId null for an unlinked login.
 */
package com.talvero.common.auth.oidc.model;

import com.talvero.common.security.session.LoginContext;

public record OidcTicketContext(String userId, LoginContext loginContext, String browserBinding) {
}
