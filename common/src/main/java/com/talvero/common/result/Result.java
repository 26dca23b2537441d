/*
 * Generic response envelope: every factory copies a result code's code string into code, takes the
 * message either from the code or from the caller, and sets data, which stays null for a plain
 * failure.
 */
package com.talvero.common.result;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

/**
 * 统一响应结构体
 */
@Data
public class Result<T> implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private String code;

    private String msg;

    private T data;

    public static <T> Result<T> success(T data) {
        return of(ResultCode.SUCCESS, ResultCode.SUCCESS.getMsg(), data);
    }

    public static <T> Result<T> failed(IResultCode resultCode) {
        return of(resultCode, resultCode.getMsg(), null);
    }

    /**
     * Lets the caller override the code's default message and still attach data.
     */
    public static <T> Result<T> failed(IResultCode resultCode, String msg, T data) {
        return of(resultCode, msg, data);
    }

    private static <T> Result<T> of(IResultCode resultCode, String msg, T data) {
        Result<T> result = new Result<>();
        result.setCode(resultCode.getCode());
        result.setMsg(msg);
        result.setData(data);
        return result;
    }
}
