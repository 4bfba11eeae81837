package com.ixremex.collector.repository;

import com.ixremex.collector.model.DatasourcePolicyRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DatasourcePolicyRelationRepository extends JpaRepository<DatasourcePolicyRelation, String> {

    List<DatasourcePolicyRelation> findByPolicyId(String policyId);
}
