/*
 * Shared base repository for the log source types; @NoRepositoryBean stops Spring Data from
 * creating a bean for this generic interface, so beans exist only for the typed subinterfaces.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.LogSource;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * 六类日志源配置的仓库共有的部分.
 */
@NoRepositoryBean
public interface LogSourceRepository<T extends LogSource> extends JpaRepository<T, String>, JpaSpecificationExecutor<T> {

    List<T> findByCollectorId(String collectorId);

    long countByCollectorId(String collectorId);
}
