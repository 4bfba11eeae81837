package com.ixremex.collector.service.intf;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.common.exception.ParameterInvalidException;

import java.util.Map;

/**
 * 连通性测试: 由采集器测试到目标的连通, 结果按测试 id 保存.
 */
public interface IConnexityTestService {

    /**
     * 登记一个进行中的测试.
     */
    void NewConnexityTestId(String testId);

    /**
     * 在后台让采集器测试, 结果存于 testId 下.
     */
    void ConnexityTest(String testId, String collectorId, String type, Map<String, Object> params);

    /**
     * 测试的状态及结果; 未知的 id 为 110000.
     */
    JSONObject ConnexityTestQuery(String id) throws ParameterInvalidException;
}
