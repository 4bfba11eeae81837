/*
 * Plain CRUD repository for configuration entries, keyed by name.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.SystemConfig;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SystemConfigRepository extends JpaRepository<SystemConfig, String> {
}
