package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.TextLog;
import com.ixremex.collector.repository.TextLogRepository;
import com.ixremex.collector.service.intf.ITextLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TextLogServiceImpl implements ITextLogService {

    @Autowired
    private TextLogRepository textLogRepository;

    @Override
    public List<TextLog> getAllByCollectorId(String collectorId) {
        return textLogRepository.findByCollectorId(collectorId);
    }

    @Override
    public Map<String, Object> startTextLog(List<String> ids) {
        return LogSources.setEnable(textLogRepository, ids, 1, TextLog::setEnable);
    }

    @Override
    public Map<String, Object> stopTextLog(List<String> ids) {
        return LogSources.setEnable(textLogRepository, ids, 0, TextLog::setEnable);
    }
}
