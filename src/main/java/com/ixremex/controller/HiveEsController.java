/*
 * Reports which of the two storage components, ES and Hive, are enabled for writing, derived from
 * one integer configuration value. The value is read at startup, and each GET maps it to a pair of
 * flags.
 */
package com.ixremex.controller;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * ES HIVE组件开关
 */
@RestController
@EnableAutoConfiguration
@RequestMapping(value = "/basp/api/v1/component/status")
public class HiveEsController {

    /**
     * Expected to be 0, 1, 2 or 3; other values are only detected when getStatus is called.
     */
    @Value("${config.common.es_hive_write_enable}")
    private int esHiveEnableWrite;

    /**
     * 查询配置状态
     */
    @RequestMapping(method = RequestMethod.GET)
    public Map<String, Boolean> getStatus() throws Exception {
        Map<String, Boolean> statusMap = new HashMap<String, Boolean>();
        // 0 enables Hive only, 1 enables ES only, 2 enables both and 3 enables neither. Any other
        // value throws on every request instead of returning a map.
        if (0 == esHiveEnableWrite) {
            statusMap.put("es", false);
            statusMap.put("hive", true);
        } else if (1 == esHiveEnableWrite) {
            statusMap.put("es", true);
            statusMap.put("hive", false);
        } else if (2 == esHiveEnableWrite) {
            statusMap.put("es", true);
            statusMap.put("hive", true);
        } else if (3 == esHiveEnableWrite) {
            statusMap.put("es", false);
            statusMap.put("hive", false);
        } else {
            throw new IllegalArgumentException("ES_HIVE 参数配置错误:esHiveEnableWrite" + esHiveEnableWrite);
        }

        return statusMap;
    }
}
