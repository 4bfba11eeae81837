/*
 * Plain Spring Data CRUD and paging repository for EventLog, Long-keyed.
 */
package com.ixremex.dataprocess.repository;

import com.ixremex.dataprocess.model.EventLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EventLogRepository extends JpaRepository<EventLog, Long> {
}
