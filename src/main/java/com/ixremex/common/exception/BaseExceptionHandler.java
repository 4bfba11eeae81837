package com.ixremex.common.exception;

import com.ixremex.response.CommonResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * BaseException 以 {code, msg} 返回, HTTP 状态由异常类型决定; BaspWebException 以 CommonResponse 的 errMsg 返回.
 * 控制器以 new MethodArgumentNotValidException(null, bindingResult) 报告校验失败, 其 getMessage 在没有参数时出错,
 * 所以在此以 110001 和各字段错误返回 400, 不交给 Spring 的缺省处理 (它会记下异常的 message).
 */
@RestControllerAdvice
public class BaseExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(BaseExceptionHandler.class);

    @ExceptionHandler(BaseException.class)
    public ResponseEntity<Map<String, Object>> handleBaseException(BaseException e) {
        logger.warn("request failed, code={}, msg={}", e.getCode(), e.getMsg());
        HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
        if (e instanceof ParameterInvalidException) {
            status = HttpStatus.BAD_REQUEST;
        } else if (e instanceof ObjectNotFoundException) {
            status = HttpStatus.NOT_FOUND;
        } else if (e instanceof MethodNotAllowedException) {
            status = HttpStatus.METHOD_NOT_ALLOWED;
        } else if (e instanceof ConflictException) {
            status = HttpStatus.CONFLICT;
        }
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("code", e.getCode());
        body.put("msg", e.getMsg());
        return new ResponseEntity<Map<String, Object>>(body, status);
    }

    @ExceptionHandler(BaspWebException.class)
    public CommonResponse handleBaspWebException(BaspWebException e) {
        logger.warn("request failed: {}", e.getMessage());
        return CommonResponse.buildWithErrMsg(e.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<Map<String, Object>> handleNotValid(MethodArgumentNotValidException e) {
        return handleBaseException(new ParameterInvalidException(110001, e.getBindingResult().getFieldErrors().stream()
                .map(error -> error.getField() + " " + error.getDefaultMessage()).collect(Collectors.joining(", "))));
    }
}
