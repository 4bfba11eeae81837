package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.Syslog;
import com.ixremex.collector.repository.SyslogRepository;
import com.ixremex.collector.service.intf.ISyslogLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SyslogLogServiceImpl implements ISyslogLogService {

    @Autowired
    private SyslogRepository syslogRepository;

    @Override
    public List<Syslog> getAllByCollectorId(String collectorId) {
        return syslogRepository.findByCollectorId(collectorId);
    }

    @Override
    public Map<String, Object> startSysLog(List<String> ids) {
        return LogSources.setEnable(syslogRepository, ids, 1, Syslog::setEnable);
    }

    @Override
    public Map<String, Object> stopSysLog(List<String> ids) {
        return LogSources.setEnable(syslogRepository, ids, 0, Syslog::setEnable);
    }
}
