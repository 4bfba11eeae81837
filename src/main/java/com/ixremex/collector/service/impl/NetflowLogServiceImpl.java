package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.Netflow;
import com.ixremex.collector.repository.NetflowRepository;
import com.ixremex.collector.service.intf.INetflowLogService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetflowLogServiceImpl implements INetflowLogService {

    @Autowired
    private NetflowRepository netflowRepository;

    @Override
    public List<Netflow> getAllByCollectorId(String collectorId) {
        return netflowRepository.findByCollectorId(collectorId);
    }

    @Override
    public Map<String, Object> startNetflow(List<String> ids) {
        return LogSources.setEnable(netflowRepository, ids, 1, Netflow::setEnable);
    }

    @Override
    public Map<String, Object> stopNetflow(List<String> ids) {
        return LogSources.setEnable(netflowRepository, ids, 0, Netflow::setEnable);
    }
}
