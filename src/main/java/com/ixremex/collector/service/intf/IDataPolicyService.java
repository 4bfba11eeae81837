package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.DatasourcePolicyRelation;

import java.util.List;
import java.util.Map;

/**
 * 数据源与采集器所用的数据处理策略.
 */
public interface IDataPolicyService {

    /**
     * 在用这些策略的采集器上启用它们; 结果按策略 id: 0.
     */
    Map<String, Object> startPolicy(List<String> policyIds);

    /**
     * 在用这些策略的采集器上停用它们; 结果同 startPolicy.
     */
    Map<String, Object> stopPolicy(List<String> policyIds);

    /**
     * 没有时为 null.
     */
    DatasourcePolicyRelation findPolicyByDatasourceId(String datasourceId);
}
