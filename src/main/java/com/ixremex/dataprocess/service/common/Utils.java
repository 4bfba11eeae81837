/*
 * Static helpers that turn any exception into text for a message or into a BaseException to throw;
 * a BaseException passes through both unchanged.
 */
package com.ixremex.dataprocess.service.common;

import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ConflictException;
import com.ixremex.common.exception.ServerException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.hibernate.exception.ConstraintViolationException;

public class Utils {

    /**
     * Error code given to the ConflictException for a unique-key violation.
     */
    private static final int CONFLICT = 140153;

    private static final int FAILED = 101;

    /**
     * Standard SQLSTATE for a unique-key violation, compared with the state Hibernate reports.
     */
    private static final String UNIQUE_VIOLATION = "23505";

    /**
     * 异常的说明: BaseException 取其提示信息, 其余取根原因.
     */
    public static String getException(Exception e) {
        return e instanceof BaseException ? ((BaseException) e).getMsg() : ExceptionUtils.getRootCauseMessage(e);
    }

    /**
     * BaseException 不变; 违反唯一约束为 ConflictException, 其提示信息为约束的名称; 其余为操作失败 (101).
     */
    public static BaseException convertException(Exception e) {
        if (e instanceof BaseException) {
            return (BaseException) e;
        }
        // Walks the whole cause chain, subclasses included, so a Hibernate violation wrapped in
        // Spring or JPA exceptions is still found; the index is -1 when there is none.
        int i = ExceptionUtils.indexOfType(e, ConstraintViolationException.class);
        ConstraintViolationException violation = i < 0 ? null
                : (ConstraintViolationException) ExceptionUtils.getThrowableList(e).get(i);
        if (violation != null && UNIQUE_VIOLATION.equals(violation.getSQLState())) {
            return new ConflictException(CONFLICT, violation.getConstraintName());
        }
        return new ServerException(FAILED);
    }
}
