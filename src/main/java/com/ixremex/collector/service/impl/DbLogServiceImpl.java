package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.DbLog;
import com.ixremex.collector.repository.DbLogRepository;
import com.ixremex.collector.service.intf.IDbLogService;
import com.ixremex.collector.service.request.CreateDbRequest;
import com.ixremex.collector.service.request.ModifyDbRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class DbLogServiceImpl extends LogSourceService<DbLog> implements IDbLogService {

    @Autowired
    public DbLogServiceImpl(DbLogRepository repository) {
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
        return list(collectorId, searchKey, "enable", status(status));
    }

    @Override
    public Page<DbLog> getDbLogInfos(Pageable pageable, String collectorId, String searchKey, int status) {
        return page(pageable, collectorId, searchKey, "enable", status(status));
    }
}
