/*
 * Contract for result codes, each exposing a string code and a message.
 */
package com.talvero.common.result;

public interface IResultCode {

    String getCode();

    String getMsg();
}
