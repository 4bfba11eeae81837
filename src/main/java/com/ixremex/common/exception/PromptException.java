/*
 * Carries one import row's problem as code, message and extMsg; ImportPrompt.importRows files
 * extMsg 2 under conflicts and any other value, null included, under errors.
 */
package com.ixremex.common.exception;

/**
 * 导入中一行的问题: extMsg 1 为错误, 2 为冲突.
 */
public class PromptException extends BaseException {

    private final Integer extMsg;

    public PromptException(int code, String msg, Integer extMsg) {
        super(code, msg);
        this.extMsg = extMsg;
    }

    /**
     * Rewraps another BaseException with its code and message, so an ordinary check failure can be
     * reported as a row problem.
     */
    public PromptException(BaseException cause, Integer extMsg) {
        this(cause.getCode(), cause.getMsg(), extMsg);
    }

    public Integer getExtMsg() {
        return extMsg;
    }
}
