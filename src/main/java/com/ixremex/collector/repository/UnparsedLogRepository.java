/*
 * Counts, finds and deletes unparsed logs by source key, with the newest collectTime first.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.UnparsedLog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface UnparsedLogRepository extends JpaRepository<UnparsedLog, Long> {

    long countBySource(String source);

    UnparsedLog findFirstBySourceOrderByCollectTimeDesc(String source);

    List<UnparsedLog> findBySourceOrderByCollectTimeDesc(String source);

    @Transactional
    long deleteBySource(String source);
}
