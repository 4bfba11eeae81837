/*
 * Pushes a collector's configuration through configIssueService and reports how many pushes are
 * unfinished. A successful push is audited and followed by a Kafka rule refresh, while a failed
 * push ends in ParameterInvalidException with code 123001.
 */
package com.ixremex.controller;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.service.intf.IConfigIssueService;
import com.ixremex.common.exception.BaseException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.LogUtils;
import com.ixremex.dataprocess.common.InnerCmd;
import com.ixremex.dataprocess.service.intf.IKafkaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@EnableAutoConfiguration
@RequestMapping("/basp/api/v1")
public class CollectorConfigIssueController {
    @Autowired
    private IConfigIssueService configIssueService;

    @Autowired
    private IKafkaService kafkaService;

    /**
     * No HTTP method is restricted, so any verb reaches this handler. The event is written before
     * the push, so a failed push leaves the event entry without a success log.
     */
    @RequestMapping("/configIssue")
    public JSONObject configIssue(String collectorId) throws ParameterInvalidException {

        StringBuilder detail = new StringBuilder();
        detail.append("\u6570\u636e\u63a5\u5165")
                .append("-")
                .append("\u91c7\u96c6\u914d\u7f6e")
                .append("-")
                .append("\u4fee\u6539")
                .append("-")
                .append("配置下发");
        LogUtils.addEventLog("config issue", "\u6570\u636e\u63a5\u5165", "\u4fee\u6539",
                detail.toString());

        JSONObject jsonObject = new JSONObject();

        if (configIssueService.configIssue(collectorId)) {
            jsonObject.put("message", "success");
            // A failure to send the refresh is only printed. The push itself has already
            // succeeded, so the caller still gets "success".
            try {
                kafkaService.sendInnerCmd(InnerCmd.RULE_REFRESH);
            } catch (BaseException e) {
                e.printStackTrace();
            }
            LogUtils.addSuccessLog();
            return jsonObject;
        }
        throw new ParameterInvalidException(123001, "下发配置失败.");
    }

    /**
     * Reports the count of unfinished pushes for the collector, always with message "success".
     */
    @RequestMapping("/configIssueUnfinished")
    public JSONObject getIssueUnfinished(String collectorId) {
        JSONObject jsonObject = new JSONObject();
        long unfinishedCount = configIssueService.getIssueUnfinished(collectorId);
        jsonObject.put("message", "success");
        jsonObject.put("unfinished", unfinishedCount);
        return jsonObject;
    }
}
