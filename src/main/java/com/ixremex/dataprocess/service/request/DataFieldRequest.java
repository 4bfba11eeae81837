/*
 * Request body for a data field. fieldName and fieldType are required; fieldId, fieldAlias, type,
 * logId and description may be left unset.
 */
package com.ixremex.dataprocess.service.request;

import org.hibernate.validator.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 数据字段; type 为字段分类, 缺省 DEST.
 */
@Getter
@Setter
@ToString
public class DataFieldRequest {

    private String fieldId;

    @NotBlank
    private String fieldName;

    private String fieldAlias;

    @NotBlank
    private String fieldType;

    private String type;

    private String logId;

    private String description;
}
