/*
 * Invalid-parameter error from a code, optionally with a message, both passed to BaseException.
 */
package com.ixremex.common.exception;

/**
 * 参数错误
 */
public class ParameterInvalidException extends BaseException {

    public ParameterInvalidException(int code) {
        super(code);
    }

    public ParameterInvalidException(int code, String msg) {
        super(code, msg);
    }
}
