package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.SnmpTrapLog;

import java.util.List;
import java.util.Map;

public interface ISnmpTrapLogService {

    /**
     * 采集器的全部配置, 没有时为空列表.
     */
    List<SnmpTrapLog> getAllByCollectorId(String collectorId);

    /**
     * 启用这些配置; 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> startSnmpTrapLog(List<String> ids);

    /**
     * 停用这些配置; 结果同 startSnmpTrapLog.
     */
    Map<String, Object> stopSnmpTrapLog(List<String> ids);
}
