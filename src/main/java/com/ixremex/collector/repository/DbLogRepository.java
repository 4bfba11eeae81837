/*
 * Database log source repository; it inherits the per-collector find and count.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.DbLog;

public interface DbLogRepository extends LogSourceRepository<DbLog> {
}
