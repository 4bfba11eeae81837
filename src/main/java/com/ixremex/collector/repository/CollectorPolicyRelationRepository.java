package com.ixremex.collector.repository;

import com.ixremex.collector.model.CollectorPolicyRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CollectorPolicyRelationRepository extends JpaRepository<CollectorPolicyRelation, String> {

    List<CollectorPolicyRelation> findByPolicyId(String policyId);

    List<CollectorPolicyRelation> findByCollectorId(String collectorId);

    CollectorPolicyRelation findFirstByCollectorIdAndPolicyId(String collectorId, String policyId);
}
