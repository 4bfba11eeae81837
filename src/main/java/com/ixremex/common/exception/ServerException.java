/*
 * Server-side error, built only from an error code handed to BaseException.
 */
package com.ixremex.common.exception;

/**
 * 服务端错误
 */
public class ServerException extends BaseException {

    public ServerException(int code) {
        super(code);
    }
}
