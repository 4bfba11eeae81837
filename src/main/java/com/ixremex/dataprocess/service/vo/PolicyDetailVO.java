/*
 * Adds an id to the policy detail request, so it inherits that request's non-blank policyId
 * constraint, and its toString also prints the parent's fields.
 */
package com.ixremex.dataprocess.service.vo;

import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyDetailRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 数据处理策略的一条规则: id 及其内容.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class PolicyDetailVO extends CreateOrModifyPolicyDetailRequest {

    private String id;
}
