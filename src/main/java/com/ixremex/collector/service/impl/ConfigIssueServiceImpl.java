/*
 * Builds one collector's whole configuration as a single JSON document, pushes it to that
 * collector over HTTP, and counts on the collector row how many pushes have failed since the last
 * one it accepted. configIssue loads the collector and gathers its plugin and FTP settings plus
 * six kinds of log-source configuration from their services. It then PUTs the serialized document
 * to the collector's own address and resets or increments issueUnfinished before saving the
 * collector. getIssueUnfinished reads that count back.
 */
package com.ixremex.collector.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.Collector;
import com.ixremex.collector.repository.CollectorRepository;
import com.ixremex.collector.service.intf.IConfigIssueService;
import com.ixremex.collector.service.intf.IDbLogService;
import com.ixremex.collector.service.intf.IFtpConfService;
import com.ixremex.collector.service.intf.INetflowLogService;
import com.ixremex.collector.service.intf.IPluginConfService;
import com.ixremex.collector.service.intf.ISnmpTrapLogService;
import com.ixremex.collector.service.intf.ISyslogLogService;
import com.ixremex.collector.service.intf.ITextLogService;
import com.ixremex.collector.service.intf.IWmiLogService;
import com.ixremex.common.utils.HttpRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 配置以 PUT http://采集器ip:config.collector.port/config/采集器id 推送给采集器, 2xx 即为采集器已接受.
 */
@Service
public class ConfigIssueServiceImpl implements IConfigIssueService {

    private static final Logger logger = LoggerFactory.getLogger(ConfigIssueServiceImpl.class);

    /**
     * One port shared by every collector; only the ip in the target URL changes per collector.
     */
    @Value("${config.collector.port}")
    private int collectorPort;

    @Autowired
    private CollectorRepository collectorRepository;

    @Autowired
    private IPluginConfService pluginConfService;

    @Autowired
    private IFtpConfService ftpConfService;

    @Autowired
    private ISyslogLogService syslogLogService;

    @Autowired
    private ISnmpTrapLogService snmpTrapLogService;

    @Autowired
    private ITextLogService textLogService;

    @Autowired
    private IDbLogService dbLogService;

    @Autowired
    private IWmiLogService wmiLogService;

    @Autowired
    private INetflowLogService netflowLogService;

    @Override
    public boolean configIssue(String collectorId) {
        logger.info("enter configIssue, collectorId={}", collectorId);
        // A null id skips the repository lookup, so a null id and an unknown id both return false
        // before any HTTP request or save.
        Collector collector = collectorId == null ? null : collectorRepository.findOne(collectorId);
        if (collector == null) {
            return false;
        }
        // Each key holds one section that the collector reads; the collector entity itself is
        // serialized under "collector" alongside its settings.
        JSONObject conf = new JSONObject();
        conf.put("collector", collector);
        conf.put("plugin", pluginConfService.getPluginConf(collectorId));
        conf.put("ftp", ftpConfService.getFtpConf(collectorId));
        conf.put("syslog", syslogLogService.getAllByCollectorId(collectorId));
        conf.put("snmpTrap", snmpTrapLogService.getAllByCollectorId(collectorId));
        conf.put("text", textLogService.getAllByCollectorId(collectorId));
        conf.put("db", dbLogService.getAllByCollectorId(collectorId));
        conf.put("wmi", wmiLogService.getAllByCollectorId(collectorId));
        conf.put("netflow", netflowLogService.getAllByCollectorId(collectorId));
        String uri = "http://" + collector.getIp() + ":" + collectorPort + "/config/" + collectorId;
        // Acceptance is judged only by doPut returning something non-null; the response content is
        // never read.
        boolean ok = HttpRequest.doPut(uri, JSON.toJSONString(conf)) != null;
        // Counts consecutive failures: a count of 2 becomes 3 on failure and 0 on success. The row
        // is saved either way, so the count survives restarts.
        collector.setIssueUnfinished(ok ? 0 : collector.getIssueUnfinished() + 1);
        collectorRepository.save(collector);
        return ok;
    }

    @Override
    public long getIssueUnfinished(String collectorId) {
        Collector collector = collectorId == null ? null : collectorRepository.findOne(collectorId);
        // An unknown or null collector reports 0, the same as a collector with no failed pushes.
        return collector == null ? 0 : collector.getIssueUnfinished();
    }
}
