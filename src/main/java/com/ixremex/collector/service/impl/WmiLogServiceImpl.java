package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.WmiLog;
import com.ixremex.collector.repository.WmiLogRepository;
import com.ixremex.collector.service.intf.IWmiLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WmiLogServiceImpl implements IWmiLogService {

    @Autowired
    private WmiLogRepository wmiLogRepository;

    @Override
    public List<WmiLog> getAllByCollectorId(String collectorId) {
        return wmiLogRepository.findByCollectorId(collectorId);
    }

    @Override
    public Map<String, Object> startWmiLog(List<String> ids) {
        return LogSources.setEnable(wmiLogRepository, ids, 1, WmiLog::setEnable);
    }

    @Override
    public Map<String, Object> stopWmiLog(List<String> ids) {
        return LogSources.setEnable(wmiLogRepository, ids, 0, WmiLog::setEnable);
    }
}
