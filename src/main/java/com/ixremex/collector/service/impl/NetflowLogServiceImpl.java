/*
 * Manages netflow log-source records for collectors by delegating each operation to the inherited
 * LogSourceService, which is built from the netflow repository and a Netflow constructor
 * reference. Create, modify, delete and the enable toggles pass straight through, and start and
 * stop differ only in the flag they pass, 1 or 0. The filtered lookups come in list and pageable
 * pairs that pass the same collector, text and field arguments. A pair either adds no field
 * condition, or filters the "enable" field by the value status derives from the integer state.
 */
package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.Netflow;
import com.ixremex.collector.repository.NetflowRepository;
import com.ixremex.collector.service.intf.INetflowLogService;
import com.ixremex.collector.service.request.CreateNetflowRequest;
import com.ixremex.collector.service.request.ModifyNetflowRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class NetflowLogServiceImpl extends LogSourceService<Netflow> implements INetflowLogService {

    @Autowired
    public NetflowLogServiceImpl(NetflowRepository repository) {
        super(repository, Netflow::new);
    }

    @Override
    public Netflow findNetflowById(String id) {
        return findById(id);
    }

    @Override
    public Netflow createNetflow(CreateNetflowRequest request) throws ObjectNotFoundException {
        return add(request);
    }

    @Override
    public Netflow modifyNetflowById(ModifyNetflowRequest request) throws ObjectNotFoundException {
        return modify(request);
    }

    @Override
    public Map<String, Object> deleteNetflowLog(List<String> ids) {
        return delete(ids);
    }

    @Override
    public Map<String, Object> startNetflow(List<String> ids) {
        return setEnable(ids, 1);
    }

    @Override
    public Map<String, Object> stopNetflow(List<String> ids) {
        return setEnable(ids, 0);
    }

    @Override
    public List<Netflow> listNetflowByIpAndStatus(String collectorId, String ip, int state) {
        // The ip argument fills the same search slot that the searchKey overloads use, so both
        // overload families make the same kind of call to the base.
        return list(collectorId, ip, "enable", status(state));
    }

    @Override
    public Page<Netflow> listNetflowByIpAndStatus(Pageable pageable, String collectorId, String ip, int state) {
        return page(pageable, collectorId, ip, "enable", status(state));
    }

    @Override
    public List<Netflow> listNetflowInfos(String collectorId, String ip) {
        // Null field name and value are passed here, where the state overloads pass "enable" and a
        // converted status.
        return list(collectorId, ip, null, null);
    }

    @Override
    public Page<Netflow> listNetflowInfos(Pageable pageable, String collectorId, String ip) {
        return page(pageable, collectorId, ip, null, null);
    }

    @Override
    public List<Netflow> listNetflowInfos(String collectorId, String searchKey, int status) {
        return list(collectorId, searchKey, "enable", status(status));
    }

    @Override
    public Page<Netflow> listNetflowInfos(Pageable pageable, String collectorId, String searchKey, int status) {
        return page(pageable, collectorId, searchKey, "enable", status(status));
    }

    @Override
    public String findDataSourceId(String collectorId, String ip) {
        // Only ip is set on the probe, and the 1 passed to find matches that one field, as 2 and 3
        // match the fields set on the snmp, text and wmi probes.
        Netflow probe = new Netflow();
        probe.setIp(ip);
        return find(collectorId, probe, 1);
    }
}
