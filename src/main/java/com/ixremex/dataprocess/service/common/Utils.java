package com.ixremex.dataprocess.service.common;

import com.ixremex.common.exception.BaseException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class Utils {

    /**
     * 异常的说明: BaseException 取其提示信息, 其余取根原因.
     */
    public static String getException(Exception e) {
        return e instanceof BaseException ? ((BaseException) e).getMsg() : ExceptionUtils.getRootCauseMessage(e);
    }
}
