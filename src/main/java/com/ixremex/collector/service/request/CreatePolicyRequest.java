package com.ixremex.collector.service.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 为采集器 (type 6) 或数据源 (type 0-5, 其全量存储状态 allStore) 绑定已有的策略 policyId (替换 oldPolicyId,
 * 仅采集器), 并设置策略的匹配方式 matchType.
 */
@Getter
@Setter
@ToString
public class CreatePolicyRequest {

    private String id;

    private String type;

    private String policyId;

    private String policyName;

    private String oldPolicyId;

    private int allStore;

    private int matchType;
}
