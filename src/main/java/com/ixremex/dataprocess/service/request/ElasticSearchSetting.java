/*
 * Index template settings request. Bean Validation requires at least one shard and accepts zero
 * replicas, while templateName carries no constraint.
 */
package com.ixremex.dataprocess.service.request;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Elasticsearch 索引模板的设置: 分片数、副本数; 修改时只用这两项.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ElasticSearchSetting {

    private String templateName;

    @NotNull
    @Min(1)
    private Integer numberOfShards;

    @NotNull
    @Min(0)
    private Integer numberOfReplicas;
}
