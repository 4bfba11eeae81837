package com.ixremex.collector.service.intf;

import com.ixremex.collector.service.vo.UnparsedLogVO;
import com.ixremex.common.exception.ParameterInvalidException;

import java.util.List;
import java.util.Map;

/**
 * 六类日志源配置的服务共有的部分. 查得的配置带未解析日志数与最近日志时间.
 */
public interface ILogSourceService<T> {

    /**
     * 没有时为 null.
     */
    T findById(String id);

    /**
     * 采集器的全部配置, 没有时为空列表.
     */
    List<T> getAllByCollectorId(String collectorId);

    /**
     * 采集器的配置数; collectorId 为空时为全部配置数.
     */
    long getTotalNum(String collectorId);

    int getUnparsedLogNum(T log);

    /**
     * 配置 id 的未解析日志, 按字符集 encode 解码.
     */
    List<UnparsedLogVO> getUnparsedLogDetail(String id, String encode) throws ParameterInvalidException;

    /**
     * 清除这些配置的未解析日志; 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> clearUnparsedLog(List<String> ids);

    /**
     * 设置配置的全量存储状态; 配置不存在时不变.
     */
    void updateAllStore(String id, int allStore);

    /**
     * 采集器的这些配置 (ids 为 null 时为全部) 中绑定了策略的: 按配置 id, 其数据处理模板行的关键列 (同数据接入模板的列)
     * 及末尾的策略 id.
     */
    Map<String, List<String>> findPolicyIdByDatasourceIdList(String collectorId, List<String> ids);
}
