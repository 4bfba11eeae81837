/*
 * Error for an unsupported operation, built only from an error code handed to BaseException.
 */
package com.ixremex.common.exception;

/**
 * 不支持的操作
 */
public class MethodNotAllowedException extends BaseException {

    public MethodNotAllowedException(int code) {
        super(code);
    }
}
