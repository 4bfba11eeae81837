/*
 * Manages a collector's Syslog log sources, in the same shape as the Netflow service. Modify takes
 * an id-bearing request and returns the updated entity. Batch delete, start and stop answer per
 * id. Each list query has a Pageable twin that applies the same filter and returns one page.
 * Shared lookups, counts and unparsed-log handling are inherited from ILogSourceService.
 */
package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.Syslog;
import com.ixremex.collector.service.request.CreateSysLogRequest;
import com.ixremex.collector.service.request.ModifySysRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 采集器的Syslog日志源配置. 列表按 ip (或搜索词 searchKey, 均为 ip 的子串) 与启用状态 state/status (-1 为不限)
 * 过滤, 为空的条件不限.
 */
public interface ISyslogLogService extends ILogSourceService<Syslog> {

    /**
     * 新增启用的配置; 采集器不存在时为 110000.
     */
    Syslog createSyslog(CreateSysLogRequest request) throws ObjectNotFoundException;

    /**
     * The request id selects the stored configuration, and the updated entity is returned;
     * ObjectNotFoundException may be thrown.
     */
    Syslog modifySysLog(ModifySysRequest request) throws ObjectNotFoundException;

    /**
     * 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> deleteSysLog(List<String> ids);

    /**
     * 启用这些配置; 结果同 deleteSysLog.
     */
    Map<String, Object> startSysLog(List<String> ids);

    /**
     * 停用这些配置; 结果同 deleteSysLog.
     */
    Map<String, Object> stopSysLog(List<String> ids);

    /**
     * Both the ip substring and state apply; a state of -1 drops the state condition.
     */
    List<Syslog> listSyslogByIpAndStatus(String collectorId, String ip, int state);

    Page<Syslog> listSyslogByIpAndStatus(Pageable pageable, String collectorId, String ip, int state);

    /**
     * Filters on the ip substring alone.
     */
    List<Syslog> listSyslogInfos(String collectorId, String ip);

    Page<Syslog> listSyslogInfos(Pageable pageable, String collectorId, String ip);

    /**
     * searchKey plays the role of ip here; a status of -1 drops the status condition.
     */
    List<Syslog> listSyslogInfos(String collectorId, String searchKey, int status);

    Page<Syslog> listSyslogInfos(Pageable pageable, String collectorId, String searchKey, int status);

    /**
     * 采集器的配置中 ip 相同的第一个的 id; 没有时为 null.
     */
    String findDataSourceId(String collectorId, String ip);
}
