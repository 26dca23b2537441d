/*
 * Completes an OIDC login by redeeming the one-time ticket for application tokens. The ticket is
 * consumed first. Its provider, issuer and linked user are then checked against the current
 * configuration and links, and only an enabled account gets a session from SessionService.
 */
package com.talvero.common.auth.oidc.service;

import com.talvero.common.auth.oidc.config.ConditionalOnOidcEnabled;
import com.talvero.common.auth.oidc.config.OidcProperties;
import com.talvero.common.auth.oidc.model.OidcTicketContext;
import com.talvero.common.auth.port.IdentityPort;
import com.talvero.common.exception.TokenInvalidException;
import com.talvero.common.result.ResultCode;
import com.talvero.common.security.model.SecurityUser;
import com.talvero.common.security.model.SecurityUserDetails;
import com.talvero.common.security.model.TokenPair;
import com.talvero.common.security.session.LoginContext;
import com.talvero.common.security.session.SessionService;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@ConditionalOnOidcEnabled
public class OidcLoginService {

    private final OidcTicketService oidcTicketService;
    private final OidcProperties oidcProperties;
    private final IdentityPort userIdentityService;
    private final SessionService sessionService;

    public TokenPair exchangeTicket(String ticket, HttpServletRequest request) {
        // Throws if the ticket is missing, expired, already used or tied to another browser. From
        // here on the ticket is gone, so any failed check below also uses it up.
        OidcTicketContext ticketContext = oidcTicketService.consume(ticket, request);
        LoginContext loginContext = ticketContext.loginContext();
        // Rejects a login context that no longer matches the configured provider or issuer.
        if (!oidcProperties.getProvider().equals(loginContext.provider())
                || !oidcProperties.getIssuer().equals(loginContext.issuer())) {
            throw new TokenInvalidException(ResultCode.OIDC_LOGIN_FAILED);
        }

        String currentUserId = userIdentityService.findUserId(loginContext.provider(), loginContext.subject());
        // A binding ticket carries a null userId and is refused here. The lookup is repeated
        // because the link may have changed since the ticket was issued.
        if (ticketContext.userId() == null || !ticketContext.userId().equals(currentUserId)) {
            throw new TokenInvalidException(ResultCode.OIDC_ACCOUNT_NOT_BOUND);
        }

        SecurityUser securityUser = userIdentityService.getAuthInfoByUserId(currentUserId);
        if (securityUser == null) {
            throw new TokenInvalidException(ResultCode.OIDC_ACCOUNT_NOT_BOUND);
        }
        // A null enabled flag counts as frozen, since only Boolean.TRUE passes.
        if (!Boolean.TRUE.equals(securityUser.getIsEnable())) {
            throw new TokenInvalidException(ResultCode.ACCOUNT_FROZEN);
        }

        SecurityUserDetails userDetails = new SecurityUserDetails(securityUser);
        Authentication authentication = new UsernamePasswordAuthenticationToken(
                userDetails, null, userDetails.getAuthorities());
        TokenPair tokenPair = sessionService.create(authentication, loginContext);
        // Recorded only once the session exists, so a failed session creation leaves no login
        // mark.
        userIdentityService.markLogin(loginContext.provider(), loginContext.subject());
        return tokenPair;
    }
}
