/*
 * Sorts Syslog log sources by the shared LogSource columns only, with no extra column of its own.
 */
package com.ixremex.collector.service.comparator;

/**
 * 见 LogSourceComparator.
 */
public class SyslogComparator extends LogSourceComparator {

    public SyslogComparator(String orderColumn, String order) {
        super(orderColumn, order);
    }
}
