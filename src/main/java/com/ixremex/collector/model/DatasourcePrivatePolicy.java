/*
 * Keyed by datasourceId, which enforces at most one private policy per data source; policyId
 * refers to that policy.
 */
package com.ixremex.collector.model;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 数据源 (日志源配置) 的私有策略, 每个数据源至多一个.
 */
@Getter
@Setter
@Entity
@Table(name = "datasource_private_policy")
public class DatasourcePrivatePolicy {

    @Id
    private String datasourceId;

    private String policyId;
}
