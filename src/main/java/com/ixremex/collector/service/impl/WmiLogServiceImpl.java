/*
 * Manages WMI log sources on the generic LogSourceService, with ip, OS version and log type set on
 * the lookup probe. CRUD, start and stop with flags 1 and 0, and the list and page pairs delegate
 * to the base like the other log-source services. Unlike in the text service, OS version and log
 * type are plain integer codes. OsVersion and LogType both convert text through the inherited
 * code, cells writes the numbers back as decimal strings, and read takes them from columns B and C
 * of an imported row.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.WmiLog;
import com.ixremex.collector.repository.WmiLogRepository;
import com.ixremex.collector.service.intf.IWmiLogService;
import com.ixremex.collector.service.request.CreateWmiRequest;
import com.ixremex.collector.service.request.ModifyWmiRequest;
import com.ixremex.common.exception.ObjectNotFoundException;
import com.ixremex.common.exception.PromptException;
import com.ixremex.common.utils.XlsxTemplate.ENUM_TEMPLATE_TYPE;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class WmiLogServiceImpl extends LogSourceService<WmiLog> implements IWmiLogService {

    @Autowired
    public WmiLogServiceImpl(WmiLogRepository repository) {
        super(repository, WmiLog::new);
    }

    @Override
    public String addWmiLog(CreateWmiRequest request) throws ObjectNotFoundException {
        return add(request).getId();
    }

    @Override
    public WmiLog modifyWmiLog(ModifyWmiRequest request) throws ObjectNotFoundException {
        return modify(request);
    }

    @Override
    public Map<String, Object> deleteWmiLog(List<String> ids) {
        return delete(ids);
    }

    @Override
    public Map<String, Object> startWmiLog(List<String> ids) {
        return setEnable(ids, 1);
    }

    @Override
    public Map<String, Object> stopWmiLog(List<String> ids) {
        return setEnable(ids, 0);
    }

    @Override
    public List<WmiLog> listWmiLogInfos(String collectorId, String state, String ip) {
        // The string state filters the "state" field as given, and ip moves ahead of it into the
        // search slot.
        return list(collectorId, ip, "state", state);
    }

    @Override
    public Page<WmiLog> listWmiLogInfos(Pageable pageable, String collectorId, String state, String ip) {
        return page(pageable, collectorId, ip, "state", state);
    }

    @Override
    public List<WmiLog> getWmiLogInfos(String collectorId, String ip) {
        return list(collectorId, ip, null, null);
    }

    @Override
    public Page<WmiLog> getWmiLogInfos(Pageable pageable, String collectorId, String ip) {
        return page(pageable, collectorId, ip, null, null);
    }

    @Override
    public List<WmiLog> getWmiLogInfos(String collectorId, String searchKey, int status) {
        // Here the "enable" field is filtered by status applied to the int, not by a raw string.
        return list(collectorId, searchKey, "enable", status(status));
    }

    @Override
    public Page<WmiLog> getWmiLogInfos(Pageable pageable, String collectorId, String searchKey, int status) {
        return page(pageable, collectorId, searchKey, "enable", status(status));
    }

    @Override
    public String findDataSourceId(String collectorId, String ip, int osVersion, int logType) {
        WmiLog probe = new WmiLog();
        probe.setIp(ip);
        probe.setOsVersion(osVersion);
        probe.setLogType(logType);
        // Three probe fields are set, ip, OS version and log type, so find is given 3.
        return find(collectorId, probe, 3);
    }

    @Override
    public int OsVersion(String text) {
        // This is the same conversion as LogType, so both fields accept the same text format.
        return code(text);
    }

    @Override
    public int LogType(String text) {
        return code(text);
    }

    @Override
    protected String[] cells(WmiLog log) {
        // Codes go out unchanged as decimal text; for example, OS version 2 and log type 1 give
        // {ip, "2", "1"}.
        return new String[] {log.getIp(), String.valueOf(log.getOsVersion()), String.valueOf(log.getLogType())};
    }

    @Override
    protected void read(WmiLog log, Map<String, String> row) throws PromptException {
        // Each code call gets its column letter and label, so both columns go through the same
        // parsing.
        log.setOsVersion(code(row, "B", "操作系统版本"));
        log.setLogType(code(row, "C", "日志类型"));
    }

    @Override
    protected ENUM_TEMPLATE_TYPE collectorTemplate() {
        return ENUM_TEMPLATE_TYPE.COLLECTOR_WMI;
    }
}
