package com.ixremex.collector.service.intf;

import com.ixremex.collector.model.TextLog;
import com.ixremex.collector.service.request.CreateTextRequest;
import com.ixremex.collector.service.request.ModifyTextRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 采集器的文本日志源配置. 模板列表 listTextLogInfos 按运行状态 state 过滤, 采集列表 getTextLogInfos 按 ip, 数据接入列表按
 * 搜索词 searchKey 与启用状态 status (-1 为不限) 过滤; ip 与 searchKey 为 ip 的子串, 为空的条件不限.
 */
public interface ITextLogService extends ILogSourceService<TextLog> {

    /**
     * 新增启用的配置, 返回它的 id; 采集器不存在时为 110000.
     */
    String addTextLog(CreateTextRequest request) throws ObjectNotFoundException;

    TextLog modifyTextLog(ModifyTextRequest request) throws ObjectNotFoundException;

    /**
     * 结果按 id: 0 成功, 110000 不存在.
     */
    Map<String, Object> deleteTextLog(List<String> ids);

    /**
     * 启用这些配置; 结果同 deleteTextLog.
     */
    Map<String, Object> startTextLog(List<String> ids);

    /**
     * 停用这些配置; 结果同 deleteTextLog.
     */
    Map<String, Object> stopTextLog(List<String> ids);

    List<TextLog> listTextLogInfos(String collectorId, String state, String ip);

    Page<TextLog> listTextLogInfos(Pageable pageable, String collectorId, String state, String ip);

    List<TextLog> getTextLogInfos(String collectorId, String ip);

    Page<TextLog> getTextLogInfos(Pageable pageable, String collectorId, String ip);

    List<TextLog> getTextLogInfos(String collectorId, String searchKey, int status);

    Page<TextLog> getTextLogInfos(Pageable pageable, String collectorId, String searchKey, int status);
}
