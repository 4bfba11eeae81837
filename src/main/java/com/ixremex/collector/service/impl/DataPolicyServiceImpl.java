package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.CollectorPolicyRelation;
import com.ixremex.collector.model.DatasourcePolicyRelation;
import com.ixremex.collector.repository.CollectorPolicyRelationRepository;
import com.ixremex.collector.repository.DatasourcePolicyRelationRepository;
import com.ixremex.collector.service.intf.IDataPolicyService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataPolicyServiceImpl implements IDataPolicyService {

    @Autowired
    private CollectorPolicyRelationRepository collectorPolicyRelationRepository;

    @Autowired
    private DatasourcePolicyRelationRepository datasourcePolicyRelationRepository;

    @Override
    public Map<String, Object> startPolicy(List<String> policyIds) {
        return setEnable(policyIds, 1);
    }

    @Override
    public Map<String, Object> stopPolicy(List<String> policyIds) {
        return setEnable(policyIds, 0);
    }

    @Override
    public DatasourcePolicyRelation findPolicyByDatasourceId(String datasourceId) {
        return datasourceId == null ? null : datasourcePolicyRelationRepository.findOne(datasourceId);
    }

    private Map<String, Object> setEnable(List<String> policyIds, int enable) {
        Map<String, Object> map = new HashMap<>();
        for (String policyId : policyIds) {
            List<CollectorPolicyRelation> relations = collectorPolicyRelationRepository.findByPolicyId(policyId);
            relations.forEach(relation -> relation.setEnable(enable));
            collectorPolicyRelationRepository.save(relations);
            map.put(policyId, 0);
        }
        return map;
    }
}
