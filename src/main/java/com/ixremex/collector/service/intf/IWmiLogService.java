package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.WmiLog;
import com.ixremex.collector.service.request.CreateWmiRequest;
import com.ixremex.collector.service.request.ModifyWmiRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 采集器的WMI日志源配置. 模板列表 listWmiLogInfos 按运行状态 state 过滤, 采集列表 getWmiLogInfos 按 ip, 数据接入列表按
 * 搜索词 searchKey 与启用状态 status (-1 为不限) 过滤; ip 与 searchKey 为 ip 的子串, 为空的条件不限.
 */
public interface IWmiLogService extends ILogSourceService<WmiLog> {

    /**
     * 新增启用的配置, 返回它的 id; 采集器不存在时为 110000.
     */
    String addWmiLog(CreateWmiRequest request) throws ObjectNotFoundException;

    WmiLog modifyWmiLog(ModifyWmiRequest request) throws ObjectNotFoundException;

    /**
     * 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> deleteWmiLog(List<String> ids);

    /**
     * 启用这些配置; 结果同 deleteWmiLog.
     */
    Map<String, Object> startWmiLog(List<String> ids);

    /**
     * 停用这些配置; 结果同 deleteWmiLog.
     */
    Map<String, Object> stopWmiLog(List<String> ids);

    List<WmiLog> listWmiLogInfos(String collectorId, String state, String ip);

    Page<WmiLog> listWmiLogInfos(Pageable pageable, String collectorId, String state, String ip);

    List<WmiLog> getWmiLogInfos(String collectorId, String ip);

    Page<WmiLog> getWmiLogInfos(Pageable pageable, String collectorId, String ip);

    List<WmiLog> getWmiLogInfos(String collectorId, String searchKey, int status);

    Page<WmiLog> getWmiLogInfos(Pageable pageable, String collectorId, String searchKey, int status);
}
