package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.WmiLog;
import com.ixremex.collector.repository.WmiLogRepository;
import com.ixremex.collector.service.intf.IWmiLogService;
import com.ixremex.collector.service.request.CreateWmiRequest;
import com.ixremex.collector.service.request.ModifyWmiRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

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
        return list(collectorId, searchKey, "enable", status(status));
    }

    @Override
    public Page<WmiLog> getWmiLogInfos(Pageable pageable, String collectorId, String searchKey, int status) {
        return page(pageable, collectorId, searchKey, "enable", status(status));
    }
}
