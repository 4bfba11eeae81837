/*
 * WMI log source repository; it inherits the per-collector find and count.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.WmiLog;

public interface WmiLogRepository extends LogSourceRepository<WmiLog> {
}
