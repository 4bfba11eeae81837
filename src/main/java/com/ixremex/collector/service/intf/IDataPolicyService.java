package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.CollectorPolicyRelation;
import com.ixremex.collector.model.DatasourcePolicyRelation;
import com.ixremex.collector.model.DatasourcePrivatePolicy;

import java.util.List;
import java.util.Map;

/**
 * 数据源与采集器所用的数据处理策略. 一个数据源至多绑定一个策略 (关系的 id 为数据源 id), 至多有一个私有策略;
 * 一个采集器可绑定多个策略.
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

    /**
     * 绑定数据源与策略 (已绑定时改为此策略); 返回关系的 id.
     */
    String addDatasourcePolicyRelation(String datasourceId, String policyId);

    /**
     * 结果按数据源 id: 0 成功, 110000 没有绑定.
     */
    Map<String, Integer> deleteDatasourceRelation(String datasourceId);

    /**
     * 绑定了策略的数据源数.
     */
    long getDatasourcePolicyRelatinNum();

    /**
     * 没有时为 null.
     */
    DatasourcePrivatePolicy findPrivatePolicyByDatasourceId(String datasourceId);

    /**
     * 记下数据源的私有策略, 替换原有的.
     */
    void addDatasourcePrivatePolicy(String datasourceId, String policyId);

    void deleteDatasourcePrivatePolicy(String datasourceId);

    /**
     * 为采集器绑定启用的策略; 返回关系的 id.
     */
    String addCollectorPolicyRelation(String collectorId, String policyId, String policyName);

    /**
     * 没有时为 null.
     */
    CollectorPolicyRelation findRelationByCollectorIdAndPolicyId(String collectorId, String policyId);

    /**
     * 把采集器绑定旧策略的关系改为新策略 (没有时新增); 返回关系的 id.
     */
    String updateCollectorPolicyRelation(String collectorId, String oldPolicyId, String policyId, String policyName);

    /**
     * 采集器的全部关系, 策略名称 (绑定时的) 含 policyName (不分大小写; 为空时不限).
     */
    List<CollectorPolicyRelation> listDataPolicy(String collectorId, String policyName);

    /**
     * 解除采集器与这些策略的绑定; 结果按策略 id: 0 成功, 110000 没有绑定.
     */
    Map<String, Integer> deleteRelation(String collectorId, List<String> policyIds);
}
