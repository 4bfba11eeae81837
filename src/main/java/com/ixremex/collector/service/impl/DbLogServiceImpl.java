package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.DbLog;
import com.ixremex.collector.repository.DbLogRepository;
import com.ixremex.collector.service.intf.IDbLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DbLogServiceImpl implements IDbLogService {

    @Autowired
    private DbLogRepository dbLogRepository;

    @Override
    public List<DbLog> getAllByCollectorId(String collectorId) {
        return dbLogRepository.findByCollectorId(collectorId);
    }

    @Override
    public Map<String, Object> startDbLog(List<String> ids) {
        return LogSources.setEnable(dbLogRepository, ids, 1, DbLog::setEnable);
    }

    @Override
    public Map<String, Object> stopDbLog(List<String> ids) {
        return LogSources.setEnable(dbLogRepository, ids, 0, DbLog::setEnable);
    }
}
