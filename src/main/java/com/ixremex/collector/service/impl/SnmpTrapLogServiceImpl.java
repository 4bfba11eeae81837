package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.SnmpTrapLog;
import com.ixremex.collector.repository.SnmpTrapLogRepository;
import com.ixremex.collector.service.intf.ISnmpTrapLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SnmpTrapLogServiceImpl implements ISnmpTrapLogService {

    @Autowired
    private SnmpTrapLogRepository snmpTrapLogRepository;

    @Override
    public List<SnmpTrapLog> getAllByCollectorId(String collectorId) {
        return snmpTrapLogRepository.findByCollectorId(collectorId);
    }

    @Override
    public Map<String, Object> startSnmpTrapLog(List<String> ids) {
        return LogSources.setEnable(snmpTrapLogRepository, ids, 1, SnmpTrapLog::setEnable);
    }

    @Override
    public Map<String, Object> stopSnmpTrapLog(List<String> ids) {
        return LogSources.setEnable(snmpTrapLogRepository, ids, 0, SnmpTrapLog::setEnable);
    }
}
