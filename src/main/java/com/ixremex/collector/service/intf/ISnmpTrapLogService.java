package com.ixremex.collector.service.intf;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.SnmpTrapLog;
import com.ixremex.collector.service.request.CreateSnmpRequest;
import com.ixremex.collector.service.request.ModifySnmpRequest;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.ImportPrompt.ENUM_IMPORT_OPTION;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 采集器的SNMP Trap日志源配置. 模板列表 listSnmpTrapLogInfos 按运行状态 state 过滤, 采集列表 getSnmpTrapLogInfos 按 ip, 数据接入列表按
 * 搜索词 searchKey 与启用状态 status (-1 为不限) 过滤; ip 与 searchKey 为 ip 的子串, 为空的条件不限.
 */
public interface ISnmpTrapLogService extends ILogSourceService<SnmpTrapLog> {

    /**
     * 新增启用的配置, 返回它的 id; 采集器不存在时为 110000.
     */
    String addSnmpTrapLog(CreateSnmpRequest request) throws ObjectNotFoundException;

    SnmpTrapLog modifySnmpTrapLog(ModifySnmpRequest request) throws ObjectNotFoundException;

    /**
     * 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> deleteSnmpTrapLog(List<String> ids);

    /**
     * 启用这些配置; 结果同 deleteSnmpTrapLog.
     */
    Map<String, Object> startSnmpTrapLog(List<String> ids);

    /**
     * 停用这些配置; 结果同 deleteSnmpTrapLog.
     */
    Map<String, Object> stopSnmpTrapLog(List<String> ids);

    List<SnmpTrapLog> listSnmpTrapLogInfos(String collectorId, String state, String ip);

    Page<SnmpTrapLog> listSnmpTrapLogInfos(Pageable pageable, String collectorId, String state, String ip);

    List<SnmpTrapLog> getSnmpTrapLogInfos(String collectorId, String ip);

    Page<SnmpTrapLog> getSnmpTrapLogInfos(Pageable pageable, String collectorId, String ip);

    List<SnmpTrapLog> getSnmpTrapLogInfos(String collectorId, String searchKey, int status);

    Page<SnmpTrapLog> getSnmpTrapLogInfos(Pageable pageable, String collectorId, String searchKey, int status);

    /**
     * 导入数据接入模板 COLLECTOR_SNMP 的配置 (第 8 行起每行一个); 已有的配置 (关键列相同): 模拟导入为冲突, ignore 跳过, coverage
     * 覆盖. 采集器不存在时为 110000.
     */
    JSONObject importCollectorConfig(String collectorId, ENUM_IMPORT_OPTION option, byte[] data)
            throws ParameterInvalidException;

    /**
     * 采集器的这些配置 (ids 为 null 时为全部) 写入模板 COLLECTOR_SNMP.
     */
    byte[] exportCollectorConfig(String collectorId, List<String> ids) throws IOException;

    /**
     * 采集器的配置中 ip 与 community 相同的第一个的 id; 没有时为 null.
     */
    String findDataSourceId(String collectorId, String ip, String snmpCommunity);

    String SnmpCommunity(String text);
}
