/*
 * Spring Security authentication failure with a caller-supplied message and no added state.
 */
package com.talvero.common.auth.sms.exception;

import org.springframework.security.core.AuthenticationException;

public class SmsCaptchaException extends AuthenticationException {

    public SmsCaptchaException(String msg) {
        super(msg);
    }
}
