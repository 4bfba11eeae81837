/*
 * Database log-source configurations, built on LogSourceService for storage, queries, enabling,
 * deletion and spreadsheet import and export; this class adds the database-specific fields. A
 * configuration is identified by six cells: ip, database type, version, database name, data type
 * and SQL. cells renders them in that order for templates, duplicate checks and findDataSourceId.
 * SQL is kept only for data type 1; for other types it is stored as null and rendered as an empty
 * cell.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.DbLog;
import com.ixremex.collector.repository.DbLogRepository;
import com.ixremex.collector.service.intf.IDbLogService;
import com.ixremex.collector.service.request.CreateDbRequest;
import com.ixremex.collector.service.request.ModifyDbRequest;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.PromptException;
import com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class DbLogServiceImpl extends LogSourceService<DbLog> implements IDbLogService {

    @Autowired
    public DbLogServiceImpl(DbLogRepository repository) {
        // DbLog::new gives the base class empty entities for add and import.
        super(repository, DbLog::new);
    }

    @Override
    public String addDbLog(CreateDbRequest request) throws ObjectNotFoundException {
        return add(request).getId();
    }

    @Override
    public DbLog modifyDbLog(ModifyDbRequest request) throws ObjectNotFoundException {
        return modify(request);
    }

    @Override
    public Map<String, Object> deleteDbLog(List<String> ids) {
        return delete(ids);
    }

    @Override
    public Map<String, Object> startDbLog(List<String> ids) {
        return setEnable(ids, 1);
    }

    @Override
    public Map<String, Object> stopDbLog(List<String> ids) {
        return setEnable(ids, 0);
    }

    @Override
    public List<DbLog> listDbLogInfos(String collectorId, String state, String ip) {
        // The state text is parsed as an integer and matched on the "state" column; a blank state
        // leaves it unfiltered.
        return list(collectorId, ip, "state", state);
    }

    @Override
    public Page<DbLog> listDbLogInfos(Pageable pageable, String collectorId, String state, String ip) {
        return page(pageable, collectorId, ip, "state", state);
    }

    @Override
    public List<DbLog> getDbLogInfos(String collectorId, String ip) {
        return list(collectorId, ip, null, null);
    }

    @Override
    public Page<DbLog> getDbLogInfos(Pageable pageable, String collectorId, String ip) {
        return page(pageable, collectorId, ip, null, null);
    }

    @Override
    public List<DbLog> getDbLogInfos(String collectorId, String searchKey, int status) {
        // status -1 means no filter; any other value must equal the enable column.
        return list(collectorId, searchKey, "enable", status(status));
    }

    @Override
    public Page<DbLog> getDbLogInfos(Pageable pageable, String collectorId, String searchKey, int status) {
        return page(pageable, collectorId, searchKey, "enable", status(status));
    }

    @Override
    public String findDataSourceId(String collectorId, String ip, int dbType, int dbVersion, String dbName,
            int dataType, String sql) {
        DbLog probe = new DbLog();
        probe.setIp(ip);
        probe.setDbType(dbType);
        probe.setDbVersion(dbVersion);
        probe.setDbName(dbName);
        probe.setDataType(dataType);
        probe.setSql(sql);
        // Matches on all six key cells within the collector. Because cells passes the SQL through
        // Sql, a probe with data type 0 and SQL "select 1" matches a stored row whose SQL is null,
        // since both render as "".
        return find(collectorId, probe, 6);
    }

    @Override
    public int DbType(String text) {
        // Example: " 12 " gives 12; "abc" and "-1" give -1.
        return code(text);
    }

    @Override
    public int DbVersion(String text) {
        return code(text);
    }

    @Override
    public String DbName(String text) {
        return text.trim();
    }

    @Override
    public int DataType(String text) {
        return code(text);
    }

    @Override
    public String Sql(int dataType, String text) {
        // Only data type 1 keeps its SQL; other types render an empty string, so the SQL takes no
        // part in matching them.
        return dataType == 1 ? text.trim() : "";
    }

    @Override
    protected String[] cells(DbLog log) {
        // defaultString turns a null stored SQL into "" before Sql trims it.
        return new String[] {log.getIp(), String.valueOf(log.getDbType()), String.valueOf(log.getDbVersion()),
                log.getDbName(), String.valueOf(log.getDataType()), Sql(log.getDataType(),
                        StringUtils.defaultString(log.getSql()))};
    }

    @Override
    protected int keyColumns() {
        // All six cells identify a configuration; this must not exceed the length of cells.
        return 6;
    }

    @Override
    protected void read(DbLog log, Map<String, String> row) throws PromptException {
        // Column A, the ip, is read by the base class; B to F are read here, and a bad code
        // becomes a row error naming its column.
        log.setDbType(code(row, "B", "数据库类型"));
        log.setDbVersion(code(row, "C", "数据库版本"));
        log.setDbName(text(row, "D", "数据库名"));
        log.setDataType(code(row, "E", "数据类型"));
        // The SQL column is required only for data type 1; for any other type it is ignored and
        // stored as null.
        log.setSql(log.getDataType() == 1 ? text(row, "F", "SQL") : null);
    }

    @Override
    protected ENUM_TEMPLATE_TYPE collectorTemplate() {
        // Selects the database template for exports.
        return ENUM_TEMPLATE_TYPE.COLLECTOR_DB;
    }
}
