/*
 * Links one collector to one policy by their ids; a collector can have several such rows, since
 * the repository returns lists per collector.
 */
package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 采集器 (流量) 所用的数据处理策略. enable: 1 启用, 0 停用; policyName 为绑定时策略的名称, 其未解析日志按它保存.
 */
@Getter
@Setter
@Entity
@Table(name = "collector_policy_relation")
public class CollectorPolicyRelation {

    @Id
    private String id;

    private String collectorId;

    private String policyId;

    private String policyName;

    /**
     * New links start enabled.
     */
    private int enable = 1;
}
