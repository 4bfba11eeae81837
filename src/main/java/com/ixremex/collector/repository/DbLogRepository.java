package com.ixremex.collector.repository;

import com.ixremex.collector.model.DbLog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DbLogRepository extends JpaRepository<DbLog, String> {

    List<DbLog> findByCollectorId(String collectorId);
}
