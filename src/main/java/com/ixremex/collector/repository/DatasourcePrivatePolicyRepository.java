package com.ixremex.collector.repository;

import com.ixremex.collector.model.DatasourcePrivatePolicy;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DatasourcePrivatePolicyRepository extends JpaRepository<DatasourcePrivatePolicy, String> {
}
