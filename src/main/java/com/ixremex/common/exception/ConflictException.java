/*
 * Data-conflict error carrying an error code, optionally with a message, both handed to
 * BaseException.
 */
package com.ixremex.common.exception;

/**
 * 数据冲突
 */
public class ConflictException extends BaseException {

    public ConflictException(int code) {
        super(code);
    }

    public ConflictException(int code, String msg) {
        super(code, msg);
    }
}
