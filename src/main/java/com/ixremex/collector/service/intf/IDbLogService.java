package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.DbLog;

import java.util.List;
import java.util.Map;

public interface IDbLogService {

    /**
     * 采集器的全部配置, 没有时为空列表.
     */
    List<DbLog> getAllByCollectorId(String collectorId);

    /**
     * 启用这些配置; 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> startDbLog(List<String> ids);

    /**
     * 停用这些配置; 结果同 startDbLog.
     */
    Map<String, Object> stopDbLog(List<String> ids);
}
