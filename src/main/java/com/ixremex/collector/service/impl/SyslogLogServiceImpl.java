/*
 * Manages syslog log-source records by delegating each call to the inherited LogSourceService,
 * which is built from the syslog repository and a Syslog constructor reference. Create, modify and
 * delete pass through unchanged, and start and stop differ only in the enable flag they pass, 1 or
 * 0. The lookups come in list and pageable pairs with identical arguments. A pair either adds no
 * field condition, or filters the "enable" field by the status of an integer state.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.Syslog;
import com.ixremex.collector.repository.SyslogRepository;
import com.ixremex.collector.service.intf.ISyslogLogService;
import com.ixremex.collector.service.request.CreateSysLogRequest;
import com.ixremex.collector.service.request.ModifySysRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class SyslogLogServiceImpl extends LogSourceService<Syslog> implements ISyslogLogService {

    @Autowired
    public SyslogLogServiceImpl(SyslogRepository repository) {
        super(repository, Syslog::new);
    }

    @Override
    public Syslog createSyslog(CreateSysLogRequest request) throws ObjectNotFoundException {
        return add(request);
    }

    @Override
    public Syslog modifySysLog(ModifySysRequest request) throws ObjectNotFoundException {
        return modify(request);
    }

    @Override
    public Map<String, Object> deleteSysLog(List<String> ids) {
        return delete(ids);
    }

    @Override
    public Map<String, Object> startSysLog(List<String> ids) {
        return setEnable(ids, 1);
    }

    @Override
    public Map<String, Object> stopSysLog(List<String> ids) {
        return setEnable(ids, 0);
    }

    @Override
    public List<Syslog> listSyslogByIpAndStatus(String collectorId, String ip, int state) {
        // The int state passes through status before it filters the "enable" field, so callers
        // give a number while the base receives the converted value.
        return list(collectorId, ip, "enable", status(state));
    }

    @Override
    public Page<Syslog> listSyslogByIpAndStatus(Pageable pageable, String collectorId, String ip, int state) {
        return page(pageable, collectorId, ip, "enable", status(state));
    }

    @Override
    public List<Syslog> listSyslogInfos(String collectorId, String ip) {
        // Null is passed for both field and value, where the state overloads pass "enable" and a
        // status.
        return list(collectorId, ip, null, null);
    }

    @Override
    public Page<Syslog> listSyslogInfos(Pageable pageable, String collectorId, String ip) {
        return page(pageable, collectorId, ip, null, null);
    }

    @Override
    public List<Syslog> listSyslogInfos(String collectorId, String searchKey, int status) {
        return list(collectorId, searchKey, "enable", status(status));
    }

    @Override
    public Page<Syslog> listSyslogInfos(Pageable pageable, String collectorId, String searchKey, int status) {
        return page(pageable, collectorId, searchKey, "enable", status(status));
    }

    @Override
    public String findDataSourceId(String collectorId, String ip) {
        Syslog probe = new Syslog();
        probe.setIp(ip);
        // The 1 matches the single field, ip, that is set on the probe.
        return find(collectorId, probe, 1);
    }
}
