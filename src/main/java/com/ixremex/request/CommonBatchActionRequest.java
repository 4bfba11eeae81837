/*
 * Request body for batch actions; validation rejects a null or empty ids list, while method
 * carries no constraint.
 */
package com.ixremex.request;

import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 批量操作请求: 操作方法及对象id列表.
 */
@Getter
@Setter
@ToString
public class CommonBatchActionRequest {

    private String method;

    @NotEmpty
    private List<String> ids;
}
