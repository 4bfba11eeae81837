package com.ixremex.collector.service.intf;

import com.alibaba.fastjson.JSONObject;
import com.ixremex.collector.model.DbLog;
import com.ixremex.collector.service.request.CreateDbRequest;
import com.ixremex.collector.service.request.ModifyDbRequest;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.ParameterInvalidException;
import com.ixremex.common.utils.ImportPrompt.ENUM_IMPORT_OPTION;

import java.io.IOException;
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

    /**
     * 导入数据接入模板 COLLECTOR_DB 的配置 (第 8 行起每行一个); 已有的配置 (关键列相同): 模拟导入为冲突, ignore 跳过, coverage
     * 覆盖. 采集器不存在时为 110000.
     */
    JSONObject importCollectorConfig(String collectorId, ENUM_IMPORT_OPTION option, byte[] data)
            throws ParameterInvalidException;

    /**
     * 采集器的这些配置 (ids 为 null 时为全部) 写入模板 COLLECTOR_DB.
     */
    byte[] exportCollectorConfig(String collectorId, List<String> ids) throws IOException;

    /**
     * 采集器的配置中各项相同的第一个的 id (sql 只在 dataType 为 1 时比较); 没有时为 null.
     */
    String findDataSourceId(String collectorId, String ip, int dbType, int dbVersion, String dbName, int dataType,
            String sql);

    /**
     * 模板中的数据库类型 (数字代码); 不正确时为 -1.
     */
    int DbType(String text);

    /**
     * 模板中的数据库版本 (数字代码); 不正确时为 -1.
     */
    int DbVersion(String text);

    String DbName(String text);

    /**
     * 模板中的数据类型 (数字代码, 1 为 SQL 查询); 不正确时为 -1.
     */
    int DataType(String text);

    /**
     * 数据类型为 1 时模板中的 SQL, 否则为 "".
     */
    String Sql(int dataType, String text);
}
