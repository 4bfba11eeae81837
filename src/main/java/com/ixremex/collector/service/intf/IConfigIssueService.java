package com.ixremex.collector.service.intf;

/**
 * 向采集器下发它的配置.
 */
public interface IConfigIssueService {

    /**
     * 把采集器、插件、FTP 及各日志源配置推送给采集器; 采集器不存在或未接受时为 false.
     */
    boolean configIssue(String collectorId);

    /**
     * 最近一次下发成功后失败的下发次数.
     */
    long getIssueUnfinished(String collectorId);
}
