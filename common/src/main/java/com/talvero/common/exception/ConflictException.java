/*
 * Unchecked exception whose fixed message asks the user to reload a record changed elsewhere.
 */
package com.talvero.common.exception;

public class ConflictException extends RuntimeException {

   public ConflictException() {
       super("记录已被修改，请重新加载后编辑");
   }
}
