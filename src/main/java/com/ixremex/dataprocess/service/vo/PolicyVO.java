/*
 * Adds an id to the policy request, so it inherits that request's validation constraints, and its
 * toString also prints the parent's fields.
 */
package com.ixremex.dataprocess.service.vo;

import com.ixremex.dataprocess.service.request.CreateOrModifyPolicyRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 数据处理策略: id 及其内容.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class PolicyVO extends CreateOrModifyPolicyRequest {

    private String id;
}
