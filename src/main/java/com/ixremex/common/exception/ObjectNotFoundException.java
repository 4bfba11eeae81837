/*
 * Error for a missing object, built only from an error code handed to BaseException.
 */
package com.ixremex.common.exception;

/**
 * 对象不存在
 */
public class ObjectNotFoundException extends BaseException {

    public ObjectNotFoundException(int code) {
        super(code);
    }
}
