package com.ixremex.collector.repository;

import com.ixremex.collector.model.TextLog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TextLogRepository extends JpaRepository<TextLog, String> {

    List<TextLog> findByCollectorId(String collectorId);
}
