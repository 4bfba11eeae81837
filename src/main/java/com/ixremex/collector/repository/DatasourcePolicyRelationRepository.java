package com.ixremex.collector.repository;

import com.ixremex.collector.model.DatasourcePolicyRelation;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DatasourcePolicyRelationRepository extends JpaRepository<DatasourcePolicyRelation, String> {
}
