/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.ixremex.dataprocess.common;

/**
 * 同步数据有误, 其信息返回给调用方.
 */
public class SynDataException extends Exception {

    public SynDataException(String message) {
        super(message);
    }
}
