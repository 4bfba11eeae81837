package com.ixremex.collector.repository;

import com.ixremex.collector.model.SnmpTrapLog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SnmpTrapLogRepository extends JpaRepository<SnmpTrapLog, String> {

    List<SnmpTrapLog> findByCollectorId(String collectorId);
}
