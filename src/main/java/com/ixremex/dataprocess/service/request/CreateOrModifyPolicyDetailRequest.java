/*
 * Request body for one policy detail. policyId must be non-blank, while encode and every
 * referenced rule or log id are optional strings.
 */
package com.ixremex.dataprocess.service.request;

import org.hibernate.validator.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 新建或修改数据处理策略的一条规则.
 */
@Getter
@Setter
@ToString
public class CreateOrModifyPolicyDetailRequest {

    @NotBlank
    private String policyId;

    private String encode;

    private String groupRuleId;

    private String destlogId;

    private String parseRuleId;

    private String filterRuleId;

    private String enrichRuleId;
}
