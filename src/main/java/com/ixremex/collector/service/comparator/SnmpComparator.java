/*
 * Adds sorting by snmpCommunity on top of the shared log source columns.
 */
package com.ixremex.collector.service.comparator;

import com.ixremex.collector.model.LogSource;
import com.ixremex.collector.model.SnmpTrapLog;

import java.util.Comparator;

/**
 * 见 LogSourceComparator; 另可按 snmpCommunity 排序 (只用于 SnmpTrapLog).
 */
public class SnmpComparator extends LogSourceComparator {

    private static final Comparator<String> TEXT = Comparator.nullsFirst(Comparator.naturalOrder());

    public SnmpComparator(String orderColumn, String order) {
        super(orderColumn, order);
    }

    @Override
    public int compare(LogSource a, LogSource b) {
        // Sorting by snmpCommunity requires both arguments to be SnmpTrapLog, or the cast throws
        // ClassCastException. Null communities sort first when ascending and last when descending.
        return "snmpCommunity".equals(orderColumn)
                ? direction(TEXT.compare(((SnmpTrapLog) a).getSnmpCommunity(), ((SnmpTrapLog) b).getSnmpCommunity()))
                : super.compare(a, b);
    }
}
