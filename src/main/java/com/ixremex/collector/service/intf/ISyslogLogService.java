package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.Syslog;

import java.util.List;
import java.util.Map;

public interface ISyslogLogService {

    /**
     * 采集器的全部配置, 没有时为空列表.
     */
    List<Syslog> getAllByCollectorId(String collectorId);

    /**
     * 启用这些配置; 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> startSysLog(List<String> ids);

    /**
     * 停用这些配置; 结果同 startSysLog.
     */
    Map<String, Object> stopSysLog(List<String> ids);
}
