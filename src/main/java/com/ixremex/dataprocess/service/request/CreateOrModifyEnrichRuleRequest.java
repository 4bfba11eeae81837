/*
 * Request body for creating or modifying an enrich rule. Only name carries Bean Validation
 * constraints; the other fields may be null.
 */
package com.ixremex.dataprocess.service.request;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 新建或修改富化规则.
 */
@Getter
@Setter
@ToString
public class CreateOrModifyEnrichRuleRequest {

    @NotBlank
    @Size(max = 32)
    private String name;

    private String desc;

    private String destlogId;

    private String content;
}
