package com.ixremex.collector.repository;

import com.ixremex.collector.model.Netflow;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NetflowRepository extends JpaRepository<Netflow, String> {

    List<Netflow> findByCollectorId(String collectorId);
}
