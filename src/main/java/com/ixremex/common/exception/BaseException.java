package com.ixremex.common.exception;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixremex.common.utils.ErrorCodeUtils;

/**
 * 业务异常: 错误码及其提示信息. Import results carry these in their answers, so only code and msg
 * reach JSON.
 */
@JsonIgnoreProperties({"stackTrace", "cause", "message", "localizedMessage", "suppressed"})
public class BaseException extends Exception {

    private final int code;

    private String msg;

    public BaseException(int code) {
        this(code, ErrorCodeUtils.getErrorMsg(code));
    }

    public BaseException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
