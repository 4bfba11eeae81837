/*
 * Maps a data source to a shared policy; datasourceId is the primary key, so each source has at
 * most one such row, and getId exposes that key without adding a JSON property.
 */
package com.ixremex.collector.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 数据源 (日志源配置) 所用的数据处理策略.
 */
@Getter
@Setter
@Entity
@Table(name = "datasource_policy_relation")
public class DatasourcePolicyRelation {

    @Id
    private String datasourceId;

    private String policyId;

    /**
     * The relation's id: its data source's id.
     */
    @JsonIgnore
    public String getId() {
        return datasourceId;
    }
}
