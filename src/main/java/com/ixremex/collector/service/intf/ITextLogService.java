package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.TextLog;

import java.util.List;
import java.util.Map;

public interface ITextLogService {

    /**
     * 采集器的全部配置, 没有时为空列表.
     */
    List<TextLog> getAllByCollectorId(String collectorId);

    /**
     * 启用这些配置; 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> startTextLog(List<String> ids);

    /**
     * 停用这些配置; 结果同 startTextLog.
     */
    Map<String, Object> stopTextLog(List<String> ids);
}
