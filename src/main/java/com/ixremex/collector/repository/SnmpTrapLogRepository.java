/*
 * SNMP Trap log source repository; it inherits the per-collector find and count.
 */
package com.ixremex.collector.repository;

import com.ixremex.collector.model.SnmpTrapLog;

public interface SnmpTrapLogRepository extends LogSourceRepository<SnmpTrapLog> {
}
