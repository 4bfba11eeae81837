package com.ixremex.collector.repository;

import com.ixremex.collector.model.Syslog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SyslogRepository extends JpaRepository<Syslog, String> {

    List<Syslog> findByCollectorId(String collectorId);
}
