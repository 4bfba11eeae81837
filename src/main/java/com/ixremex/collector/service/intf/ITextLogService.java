package com.ixremex.collector.service.intf;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.TextLog;
import com.ixremex.collector.service.request.CreateTextRequest;
import com.ixremex.collector.service.request.ModifyTextRequest;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.ImportPrompt.ENUM_IMPORT_OPTION;

import java.io.IOException;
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

    /**
     * 导入数据接入模板 COLLECTOR_TEXT 的配置 (第 8 行起每行一个); 已有的配置 (关键列相同): 模拟导入为冲突, ignore 跳过, coverage
     * 覆盖. 采集器不存在时为 110000.
     */
    JSONObject importCollectorConfig(String collectorId, ENUM_IMPORT_OPTION option, byte[] data)
            throws ParameterInvalidException;

    /**
     * 采集器的这些配置 (ids 为 null 时为全部) 写入模板 COLLECTOR_TEXT.
     */
    byte[] exportCollectorConfig(String collectorId, List<String> ids) throws IOException;

    /**
     * 采集器的配置中 ip, 采集方式与目录相同的第一个的 id; 没有时为 null.
     */
    String findDataSourceId(String collectorId, String ip, int collectMode, String path);

    /**
     * 模板中的采集方式: FTP 0, SFTP 1, 本地采集 2; 其他为 -1.
     */
    int CollectMode(String text);

    String Path(String text);
}
