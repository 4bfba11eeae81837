/*
 * Runs connectivity tests through a collector in the background and keeps each test's outcome in
 * memory, keyed by test id. A caller first registers an id with NewConnexityTestId, which stores
 * an unfinished placeholder. ConnexityTest then starts a thread that asks the collector to run the
 * check and replaces the placeholder with a finished result. ConnexityTestQuery polls the map and
 * fails for ids that were never stored. Entries are never removed here and exist only in this
 * instance's memory.
 */
package com.ixremex.collector.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.Collector;
import com.ixremex.collector.repository.CollectorRepository;
import com.ixremex.collector.service.intf.IConnexityTestService;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.HttpRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 测试由采集器完成 (PUT http://采集器ip:config.collector.port/connexity/test, 答 {result, message}); 结果存于内存,
 * 按测试 id: {connexityTestID, finished, result, message}.
 */
@Service
public class ConnexityTestServiceImpl implements IConnexityTestService {

    private static final Logger logger = LoggerFactory.getLogger(ConnexityTestServiceImpl.class);

    /**
     * A concurrent map because worker threads write results while request threads read them.
     */
    private final Map<String, JSONObject> results = new ConcurrentHashMap<>();

    @Value("${config.collector.port}")
    private int collectorPort;

    @Autowired
    private CollectorRepository collectorRepository;

    @Override
    public void NewConnexityTestId(String testId) {
        // The placeholder has finished=false, so a query made before the worker completes sees a
        // pending test rather than an unknown id.
        results.put(testId, result(testId, false));
    }

    @Override
    public void ConnexityTest(String testId, String collectorId, String type, Map<String, Object> params) {
        // One new thread per test, so the call returns at once; exceptions inside are caught so
        // that a finished entry is still stored.
        new Thread(() -> {
            // Starts as finished with result false; only the collector's answer can turn result
            // true.
            JSONObject result = result(testId, true);
            try {
                Collector collector = collectorRepository.findOne(collectorId);
                JSONObject request = new JSONObject();
                request.put("type", type);
                request.put("params", params);
                // With no collector no request is sent and answer stays null, which selects the
                // "collector missing" message below.
                String answer = collector == null ? null : HttpRequest.doPut(
                        "http://" + collector.getIp() + ":" + collectorPort + "/connexity/test", request.toJSONString());
                if (answer == null) {
                    result.put("message", collector == null ? "采集器不存在" : "采集器连接失败");
                } else {
                    // putAll lays the collector's keys over the defaults, so its result and
                    // message replace the preset values.
                    result.putAll(JSON.parseObject(answer));
                }
            } catch (Exception e) {
                logger.error("connexity test " + testId + " failed", e);
                result.put("message", e.getMessage());
            }
            results.put(testId, result);
        }).start();
    }

    @Override
    public JSONObject ConnexityTestQuery(String id) throws ParameterInvalidException {
        JSONObject result = id == null ? null : results.get(id);
        if (result == null) {
            // A null id and an id never registered both end here.
            throw new ParameterInvalidException(110000);
        }
        return result;
    }

    /**
     * The common shape of every stored entry; message is added only by the worker.
     */
    private static JSONObject result(String testId, boolean finished) {
        JSONObject result = new JSONObject();
        result.put("connexityTestID", testId);
        result.put("finished", finished);
        result.put("result", false);
        return result;
    }
}
