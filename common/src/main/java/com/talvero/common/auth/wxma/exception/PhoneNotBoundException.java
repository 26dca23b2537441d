/*
 * Authentication failure with a fixed message saying a phone number must be bound.
 */
package com.talvero.common.auth.wxma.exception;

import org.springframework.security.core.AuthenticationException;

public class PhoneNotBoundException extends AuthenticationException {

    public PhoneNotBoundException() {
        super("需要绑定手机号");
    }
}
