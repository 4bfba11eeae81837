/*
 * Orders log sources in memory by the two transient fields the services fill in; subclasses reuse
 * orderColumn and direction to add their own columns.
 */
package com.ixremex.collector.service.comparator;

import com.ixremex.collector.model.LogSource;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * 按 orderColumn 排序日志源配置: latestLogTime (没有时间的总在最后) 或 unparsedLog, 其他列不改变次序;
 * order 为 ASC (不分大小写) 时升序, 否则降序.
 */
public class LogSourceComparator implements Comparator<LogSource> {

    /**
     * Protected so that subclasses can test it for extra columns.
     */
    protected final String orderColumn;

    private final boolean asc;

    public LogSourceComparator(String orderColumn, String order) {
        this.orderColumn = orderColumn;
        this.asc = "ASC".equalsIgnoreCase(order);
    }

    @Override
    public int compare(LogSource a, LogSource b) {
        if ("latestLogTime".equals(orderColumn)) {
            boolean noA = StringUtils.isEmpty(a.getLatestLogTime()), noB = StringUtils.isEmpty(b.getLatestLogTime());
            // A missing time always goes last, whatever the direction: noA true and noB false
            // gives 1. Times compare as strings, which matches numeric order only when both have
            // the same number of digits.
            return noA || noB ? Boolean.compare(noA, noB) : direction(a.getLatestLogTime().compareTo(b.getLatestLogTime()));
        }
        return "unparsedLog".equals(orderColumn) ? direction(Integer.compare(a.getUnparsedLog(), b.getUnparsedLog())) : 0;
    }

    /**
     * Applies the requested direction; subclasses call it so that their extra columns follow the
     * same order.
     */
    protected int direction(int result) {
        return asc ? result : -result;
    }
}
