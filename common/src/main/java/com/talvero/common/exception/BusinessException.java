/*
 * Unchecked business error carrying either a free-text message with no result code, or a result
 * code whose message becomes the exception message.
 */
package com.talvero.common.exception;

import com.talvero.common.result.IResultCode;

import lombok.Getter;

/**
 * 业务异常；resultCode 为空时由宿主的异常处理按通用失败码应答。
 */
@Getter
public class BusinessException extends RuntimeException {

    private final IResultCode resultCode;

    public BusinessException(String message) {
        super(message);
        this.resultCode = null;
    }

    public BusinessException(IResultCode resultCode) {
        super(resultCode.getMsg());
        this.resultCode = resultCode;
    }
}
