package com.ixremex.collector.service.impl;

import com.ixremex.collector.model.CollectorPolicyRelation;
import com.ixremex.collector.model.DatasourcePolicyRelation;
import com.ixremex.collector.model.DatasourcePrivatePolicy;
import com.ixremex.collector.repository.CollectorPolicyRelationRepository;
import com.ixremex.collector.repository.DatasourcePolicyRelationRepository;
import com.ixremex.collector.repository.DatasourcePrivatePolicyRepository;
import com.ixremex.collector.service.intf.IDataPolicyService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class DataPolicyServiceImpl implements IDataPolicyService {

    private static final int NOT_FOUND = 110000;

    @Autowired
    private CollectorPolicyRelationRepository collectorPolicyRelationRepository;

    @Autowired
    private DatasourcePolicyRelationRepository datasourcePolicyRelationRepository;

    @Autowired
    private DatasourcePrivatePolicyRepository datasourcePrivatePolicyRepository;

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

    @Override
    public String addDatasourcePolicyRelation(String datasourceId, String policyId) {
        DatasourcePolicyRelation relation = new DatasourcePolicyRelation();
        relation.setDatasourceId(datasourceId);
        relation.setPolicyId(policyId);
        return datasourcePolicyRelationRepository.save(relation).getDatasourceId();
    }

    @Override
    public Map<String, Integer> deleteDatasourceRelation(String datasourceId) {
        Map<String, Integer> map = new HashMap<>();
        boolean exists = datasourcePolicyRelationRepository.exists(datasourceId);
        if (exists) {
            datasourcePolicyRelationRepository.delete(datasourceId);
        }
        map.put(datasourceId, exists ? 0 : NOT_FOUND);
        return map;
    }

    @Override
    public long getDatasourcePolicyRelatinNum() {
        return datasourcePolicyRelationRepository.count();
    }

    @Override
    public DatasourcePrivatePolicy findPrivatePolicyByDatasourceId(String datasourceId) {
        return datasourceId == null ? null : datasourcePrivatePolicyRepository.findOne(datasourceId);
    }

    @Override
    public void addDatasourcePrivatePolicy(String datasourceId, String policyId) {
        DatasourcePrivatePolicy privatePolicy = new DatasourcePrivatePolicy();
        privatePolicy.setDatasourceId(datasourceId);
        privatePolicy.setPolicyId(policyId);
        datasourcePrivatePolicyRepository.save(privatePolicy);
    }

    @Override
    public void deleteDatasourcePrivatePolicy(String datasourceId) {
        if (datasourcePrivatePolicyRepository.exists(datasourceId)) {
            datasourcePrivatePolicyRepository.delete(datasourceId);
        }
    }

    @Override
    public String addCollectorPolicyRelation(String collectorId, String policyId, String policyName) {
        CollectorPolicyRelation relation = new CollectorPolicyRelation();
        relation.setId(UUID.randomUUID().toString());
        relation.setCollectorId(collectorId);
        return saveRelation(relation, policyId, policyName);
    }

    @Override
    public CollectorPolicyRelation findRelationByCollectorIdAndPolicyId(String collectorId, String policyId) {
        return collectorPolicyRelationRepository.findFirstByCollectorIdAndPolicyId(collectorId, policyId);
    }

    @Override
    public String updateCollectorPolicyRelation(String collectorId, String oldPolicyId, String policyId,
            String policyName) {
        CollectorPolicyRelation relation = findRelationByCollectorIdAndPolicyId(collectorId, oldPolicyId);
        return relation == null ? addCollectorPolicyRelation(collectorId, policyId, policyName)
                : saveRelation(relation, policyId, policyName);
    }

    @Override
    public List<CollectorPolicyRelation> listDataPolicy(String collectorId, String policyName) {
        return collectorPolicyRelationRepository.findByCollectorId(collectorId).stream()
                .filter(r -> StringUtils.isBlank(policyName)
                        || StringUtils.containsIgnoreCase(r.getPolicyName(), policyName.trim()))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Integer> deleteRelation(String collectorId, List<String> policyIds) {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (String policyId : policyIds) {
            CollectorPolicyRelation relation = findRelationByCollectorIdAndPolicyId(collectorId, policyId);
            if (relation != null) {
                collectorPolicyRelationRepository.delete(relation);
            }
            map.put(policyId, relation == null ? NOT_FOUND : 0);
        }
        return map;
    }

    private String saveRelation(CollectorPolicyRelation relation, String policyId, String policyName) {
        relation.setPolicyId(policyId);
        relation.setPolicyName(policyName);
        return collectorPolicyRelationRepository.save(relation).getId();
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
