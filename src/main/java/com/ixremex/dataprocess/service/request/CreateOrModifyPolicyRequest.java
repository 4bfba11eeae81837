/*
 * Request body for creating or modifying a policy. Name is required and capped at 32 characters,
 * and the three type codes are boxed Integers, so each can be omitted.
 */
package com.ixremex.dataprocess.service.request;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 新建或修改数据处理策略.
 */
@Getter
@Setter
@ToString
public class CreateOrModifyPolicyRequest {

    @NotBlank
    @Size(max = 32)
    private String name;

    private String desc;

    private Integer policyType;

    private Integer pickType;

    private Integer matchType;

    private String labelId;
}
