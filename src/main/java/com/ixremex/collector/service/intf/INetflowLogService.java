/*
 * Manages a collector's Netflow log sources. Create and modify take request beans and return the
 * stored entity. Delete, start and stop take id lists and answer with a map keyed by id. The list
 * queries come in pairs: the plain form returns every match, and the Pageable form returns one
 * page of the same filter. Lookups by id, counts and unparsed-log handling come from
 * ILogSourceService.
 */
package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.Netflow;
import com.ixremex.collector.service.request.CreateNetflowRequest;
import com.ixremex.collector.service.request.ModifyNetflowRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 采集器的Netflow日志源配置. 列表按 ip (或搜索词 searchKey, 均为 ip 的子串) 与启用状态 state/status (-1 为不限)
 * 过滤, 为空的条件不限.
 */
public interface INetflowLogService extends ILogSourceService<Netflow> {

    /**
     * 同 findById.
     */
    Netflow findNetflowById(String id);

    /**
     * 新增启用的配置; 采集器不存在时为 110000.
     */
    Netflow createNetflow(CreateNetflowRequest request) throws ObjectNotFoundException;

    /**
     * Returns the stored configuration after the change; the request id picks the configuration
     * and may lead to ObjectNotFoundException.
     */
    Netflow modifyNetflowById(ModifyNetflowRequest request) throws ObjectNotFoundException;

    /**
     * 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> deleteNetflowLog(List<String> ids);

    /**
     * 启用这些配置; 结果同 deleteNetflowLog.
     */
    Map<String, Object> startNetflow(List<String> ids);

    /**
     * 停用这些配置; 结果同 deleteNetflowLog.
     */
    Map<String, Object> stopNetflow(List<String> ids);

    /**
     * Filters by ip substring and state together, for example ip "10.1" with state -1 matches
     * every state.
     */
    List<Netflow> listNetflowByIpAndStatus(String collectorId, String ip, int state);

    Page<Netflow> listNetflowByIpAndStatus(Pageable pageable, String collectorId, String ip, int state);

    /**
     * Filters by ip substring only, with no state condition.
     */
    List<Netflow> listNetflowInfos(String collectorId, String ip);

    Page<Netflow> listNetflowInfos(Pageable pageable, String collectorId, String ip);

    /**
     * Takes searchKey in place of ip, with the same -1 meaning no limit on status.
     */
    List<Netflow> listNetflowInfos(String collectorId, String searchKey, int status);

    Page<Netflow> listNetflowInfos(Pageable pageable, String collectorId, String searchKey, int status);

    /**
     * 采集器的配置中 ip 相同的第一个的 id; 没有时为 null.
     */
    String findDataSourceId(String collectorId, String ip);
}
