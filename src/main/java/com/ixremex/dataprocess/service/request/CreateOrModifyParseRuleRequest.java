/*
 * Request body for creating or modifying a parse rule. Name is the only validated field, and
 * ruleType is a boxed Integer, so it may be absent.
 */
package com.ixremex.dataprocess.service.request;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 新建或修改解析规则.
 */
@Getter
@Setter
@ToString
public class CreateOrModifyParseRuleRequest {

    @NotBlank
    @Size(max = 32)
    private String name;

    private String desc;

    private Integer ruleType;

    private String subType;

    private String destlogId;

    private String content;
}
