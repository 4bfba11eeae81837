package com.ixremex.collector.service.intf;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.CollectorPolicyRelation;
import com.ixremex.collector.model.DatasourcePolicyRelation;
import com.ixremex.collector.model.DatasourcePrivatePolicy;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.ImportPrompt.ENUM_IMPORT_OPTION;

import java.io.IOException;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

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
    String addDatasourcePolicyRelation(String datasourceId, String policyId) throws BaseException;

    /**
     * 绑定数据源的策略的 id; 没有绑定时为 null.
     */
    String getPolicyId(String datasourceId);

    /**
     * 把关系 (id 为数据源 id) 改为绑定策略 policyId; 数据源原有的私有策略随之删除.
     */
    void updateDatasourcePolicyRelation(String relationId, String policyId);

    /**
     * 数据源能否再绑定策略 (证书限制, 同 GET /limitnum): flag 为 false 时已达上限; num 为许可数 (已绑定时为 0).
     */
    Map<String, Object> checkLimitNum(String datasourceId);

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

    /**
     * 导入采集器的策略 (DATAPROCESS_THIRDPART 页: A 策略名称, B 状态 启用/停用); policyDict 为策略 id 到名称.
     * 已绑定的策略: 模拟导入为冲突, ignore 跳过, coverage 改其状态.
     */
    JSONObject importCollectorPolicy(String collectorId, ENUM_IMPORT_OPTION option, byte[] data,
            Map<String, String> policyDict) throws ParameterInvalidException;

    /**
     * 在模板中写入采集器绑定的策略 (名称含 policyName, kvid 为逗号分隔的策略 id, 为空时不限), 同导入的格式.
     */
    byte[] exportCollectorPolicy(XSSFWorkbook template, String collectorId, String policyName, String kvid)
            throws IOException;
}
