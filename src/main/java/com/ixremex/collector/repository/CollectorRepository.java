/*
 * Collector repository with derived finders and a count, plus Specification queries that
 * CollectorServiceImpl uses for filtered lists.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.Collector;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface CollectorRepository extends JpaRepository<Collector, String>, JpaSpecificationExecutor<Collector> {

    List<Collector> findByState(int state);

    List<Collector> findByType(int type);

    long countByType(int type);

    /**
     * addCollector uses this to reuse a log collector with the same ip and sn.
     */
    Collector findFirstByTypeAndIpAndSn(int type, String ip, String sn);
}
