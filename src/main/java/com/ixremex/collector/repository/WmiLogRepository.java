package com.ixremex.collector.repository;

import com.ixremex.collector.model.WmiLog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WmiLogRepository extends JpaRepository<WmiLog, String> {

    List<WmiLog> findByCollectorId(String collectorId);
}
