package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.TextLog;
import com.ixremex.collector.repository.TextLogRepository;
import com.ixremex.collector.service.intf.ITextLogService;
import com.ixremex.collector.service.request.CreateTextRequest;
import com.ixremex.collector.service.request.ModifyTextRequest;
import com.ixremex.common.exception.ObjectNotFoundException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class TextLogServiceImpl extends LogSourceService<TextLog> implements ITextLogService {

    @Autowired
    public TextLogServiceImpl(TextLogRepository repository) {
        super(repository, TextLog::new);
    }

    @Override
    public String addTextLog(CreateTextRequest request) throws ObjectNotFoundException {
        return add(request).getId();
    }

    @Override
    public TextLog modifyTextLog(ModifyTextRequest request) throws ObjectNotFoundException {
        return modify(request);
    }

    @Override
    public Map<String, Object> deleteTextLog(List<String> ids) {
        return delete(ids);
    }

    @Override
    public Map<String, Object> startTextLog(List<String> ids) {
        return setEnable(ids, 1);
    }

    @Override
    public Map<String, Object> stopTextLog(List<String> ids) {
        return setEnable(ids, 0);
    }

    @Override
    public List<TextLog> listTextLogInfos(String collectorId, String state, String ip) {
        return list(collectorId, ip, "state", state);
    }

    @Override
    public Page<TextLog> listTextLogInfos(Pageable pageable, String collectorId, String state, String ip) {
        return page(pageable, collectorId, ip, "state", state);
    }

    @Override
    public List<TextLog> getTextLogInfos(String collectorId, String ip) {
        return list(collectorId, ip, null, null);
    }

    @Override
    public Page<TextLog> getTextLogInfos(Pageable pageable, String collectorId, String ip) {
        return page(pageable, collectorId, ip, null, null);
    }

    @Override
    public List<TextLog> getTextLogInfos(String collectorId, String searchKey, int status) {
        return list(collectorId, searchKey, "enable", status(status));
    }

    @Override
    public Page<TextLog> getTextLogInfos(Pageable pageable, String collectorId, String searchKey, int status) {
        return page(pageable, collectorId, searchKey, "enable", status(status));
    }
}
