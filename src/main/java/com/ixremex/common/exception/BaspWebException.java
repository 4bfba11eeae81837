package com.ixremex.common.exception;

/**
 * 页面操作异常, 其信息作为 CommonResponse 的 errMsg 返回.
 */
public class BaspWebException extends Exception {

    public BaspWebException(String message) {
        super(message);
    }
}
