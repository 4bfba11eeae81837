/*
 * Manages SNMP trap log sources on top of the generic LogSourceService, with the community string
 * set beside ip on the lookup probe. CRUD and the enable toggles delegate to the base, with start
 * and stop passing 1 and 0. The xlsx hooks cells, read and collectorTemplate tie this type to the
 * COLLECTOR_SNMP template. cells renders a record as ip and community, and read fills the
 * community from column B of an imported row.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.SnmpTrapLog;
import com.ixremex.collector.repository.SnmpTrapLogRepository;
import com.ixremex.collector.service.intf.ISnmpTrapLogService;
import com.ixremex.collector.service.request.CreateSnmpRequest;
import com.ixremex.collector.service.request.ModifySnmpRequest;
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
public class SnmpTrapLogServiceImpl extends LogSourceService<SnmpTrapLog> implements ISnmpTrapLogService {

    @Autowired
    public SnmpTrapLogServiceImpl(SnmpTrapLogRepository repository) {
        super(repository, SnmpTrapLog::new);
    }

    @Override
    public String addSnmpTrapLog(CreateSnmpRequest request) throws ObjectNotFoundException {
        // Only the new record's id reaches the caller, unlike the netflow and syslog create
        // methods, which return the whole entity.
        return add(request).getId();
    }

    @Override
    public SnmpTrapLog modifySnmpTrapLog(ModifySnmpRequest request) throws ObjectNotFoundException {
        return modify(request);
    }

    @Override
    public Map<String, Object> deleteSnmpTrapLog(List<String> ids) {
        return delete(ids);
    }

    @Override
    public Map<String, Object> startSnmpTrapLog(List<String> ids) {
        return setEnable(ids, 1);
    }

    @Override
    public Map<String, Object> stopSnmpTrapLog(List<String> ids) {
        return setEnable(ids, 0);
    }

    @Override
    public List<SnmpTrapLog> listSnmpTrapLogInfos(String collectorId, String state, String ip) {
        // The parameters are reordered here: ip goes into the search slot, and the raw state
        // string filters the "state" field directly, without the status conversion that the int
        // overloads apply.
        return list(collectorId, ip, "state", state);
    }

    @Override
    public Page<SnmpTrapLog> listSnmpTrapLogInfos(Pageable pageable, String collectorId, String state, String ip) {
        return page(pageable, collectorId, ip, "state", state);
    }

    @Override
    public List<SnmpTrapLog> getSnmpTrapLogInfos(String collectorId, String ip) {
        return list(collectorId, ip, null, null);
    }

    @Override
    public Page<SnmpTrapLog> getSnmpTrapLogInfos(Pageable pageable, String collectorId, String ip) {
        return page(pageable, collectorId, ip, null, null);
    }

    @Override
    public List<SnmpTrapLog> getSnmpTrapLogInfos(String collectorId, String searchKey, int status) {
        return list(collectorId, searchKey, "enable", status(status));
    }

    @Override
    public Page<SnmpTrapLog> getSnmpTrapLogInfos(Pageable pageable, String collectorId, String searchKey, int status) {
        return page(pageable, collectorId, searchKey, "enable", status(status));
    }

    @Override
    public String findDataSourceId(String collectorId, String ip, String snmpCommunity) {
        SnmpTrapLog probe = new SnmpTrapLog();
        probe.setIp(ip);
        probe.setSnmpCommunity(snmpCommunity);
        // Ip and community are both set on the probe, so find is given 2.
        return find(collectorId, probe, 2);
    }

    @Override
    public String SnmpCommunity(String text) {
        // Only trims the text, so a null text throws NullPointerException.
        return text.trim();
    }

    @Override
    protected String[] cells(SnmpTrapLog log) {
        return new String[] {log.getIp(), StringUtils.defaultString(log.getSnmpCommunity())};
    }

    @Override
    protected void read(SnmpTrapLog log, Map<String, String> row) throws PromptException {
        // Only the community column is read here; it comes from column B, and "Community" is the
        // label passed to text along with the row.
        log.setSnmpCommunity(text(row, "B", "Community"));
    }

    @Override
    protected ENUM_TEMPLATE_TYPE collectorTemplate() {
        return ENUM_TEMPLATE_TYPE.COLLECTOR_SNMP;
    }
}
