/*
 * Accepts a JSON object by POST to /basp/api/v1/log and records it as an event log through
 * LogUtils. Exactly five string keys are read and any other keys are ignored.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.response.CommonResponse;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/basp/api/v1/log")
public class SyncLogController {
    private static final Logger logger = LoggerFactory.getLogger(SyncLogController.class);

    @RequestMapping(method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public CommonResponse createLog(@RequestBody String data) throws Exception {
        // An empty body is rejected before parsing; a body that cannot be parsed as a JSON object
        // is not caught, so the exception fails the request.
        if (null == data || "".equals(data)) {
            return CommonResponse.buildWithErrMsg("请输入正确的数据");
        }
        logger.info("Receive log data={}", data);

        Map<String, String> stringMap = JSON.parseObject(data, new TypeReference<Map<String, String>>() {
        });

        // Missing or null keys become "", so LogUtils always gets five non-null strings; for
        // example {"desc":"x"} gives desc "x" and four empty strings.
        String desc = stringMap.get("desc") == null ? "" : stringMap.get("desc");
        String func = stringMap.get("func") == null ? "" : stringMap.get("func");
        String oper = stringMap.get("oper") == null ? "" : stringMap.get("oper");
        String result = stringMap.get("result") == null ? "" : stringMap.get("result");
        String detail = stringMap.get("detail") == null ? "" : stringMap.get("detail");

        LogUtils.addEventLog(desc, func, oper, result, detail);

        return CommonResponse.buildWithSucces();
    }

}
