package com.ixremex.collector.service.intf;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.WmiLog;
import com.ixremex.collector.service.request.CreateWmiRequest;
import com.ixremex.collector.service.request.ModifyWmiRequest;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.ImportPrompt.ENUM_IMPORT_OPTION;

import java.io.IOException;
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

    /**
     * 导入数据接入模板 COLLECTOR_WMI 的配置 (第 8 行起每行一个); 已有的配置 (关键列相同): 模拟导入为冲突, ignore 跳过, coverage
     * 覆盖. 采集器不存在时为 110000.
     */
    JSONObject importCollectorConfig(String collectorId, ENUM_IMPORT_OPTION option, byte[] data)
            throws ParameterInvalidException;

    /**
     * 采集器的这些配置 (ids 为 null 时为全部) 写入模板 COLLECTOR_WMI.
     */
    byte[] exportCollectorConfig(String collectorId, List<String> ids) throws IOException;

    /**
     * 采集器的配置中 ip, 操作系统版本与日志类型相同的第一个的 id; 没有时为 null.
     */
    String findDataSourceId(String collectorId, String ip, int osVersion, int logType);

    /**
     * 模板中的操作系统版本 (数字代码); 不正确时为 -1.
     */
    int OsVersion(String text);

    /**
     * 模板中的日志类型 (数字代码); 不正确时为 -1.
     */
    int LogType(String text);
}
