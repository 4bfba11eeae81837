package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.DbLog;
import com.ixremex.collector.service.request.CreateDbRequest;
import com.ixremex.collector.service.request.ModifyDbRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 采集器的数据库日志源配置. 模板列表 listDbLogInfos 按运行状态 state 过滤, 采集列表 getDbLogInfos 按 ip, 数据接入列表按
 * 搜索词 searchKey 与启用状态 status (-1 为不限) 过滤; ip 与 searchKey 为 ip 的子串, 为空的条件不限.
 */
public interface IDbLogService extends ILogSourceService<DbLog> {

    /**
     * 新增启用的配置, 返回它的 id; 采集器不存在时为 110000.
     */
    String addDbLog(CreateDbRequest request) throws ObjectNotFoundException;

    DbLog modifyDbLog(ModifyDbRequest request) throws ObjectNotFoundException;

    /**
     * 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> deleteDbLog(List<String> ids);

    /**
     * 启用这些配置; 结果同 deleteDbLog.
     */
    Map<String, Object> startDbLog(List<String> ids);

    /**
     * 停用这些配置; 结果同 deleteDbLog.
     */
    Map<String, Object> stopDbLog(List<String> ids);

    List<DbLog> listDbLogInfos(String collectorId, String state, String ip);

    Page<DbLog> listDbLogInfos(Pageable pageable, String collectorId, String state, String ip);

    List<DbLog> getDbLogInfos(String collectorId, String ip);

    Page<DbLog> getDbLogInfos(Pageable pageable, String collectorId, String ip);

    List<DbLog> getDbLogInfos(String collectorId, String searchKey, int status);

    Page<DbLog> getDbLogInfos(Pageable pageable, String collectorId, String searchKey, int status);
}
