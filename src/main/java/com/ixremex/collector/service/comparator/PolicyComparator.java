/*
 * Orders DataPolicyVO rows in memory by one of four properties, read as raw Comparable values so
 * that one path handles every column type.
 */
package com.ixremex.collector.service.comparator;

import com.ixremex.collector.service.vo.DataPolicyVO;

import java.util.Comparator;

/**
 * 按 orderColumn (policyName, enable, latestLogTime 或 unparsedLog) 排序采集器的策略, 没有值的总在最后;
 * order 为 ASC (不分大小写) 时升序, 否则降序.
 */
public class PolicyComparator implements Comparator<DataPolicyVO> {

    private final String orderColumn;

    private final boolean asc;

    public PolicyComparator(String orderColumn, String order) {
        this.orderColumn = orderColumn;
        this.asc = "ASC".equalsIgnoreCase(order);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(DataPolicyVO a, DataPolicyVO b) {
        // Both values come from the same column, so the raw compareTo always sees matching types.
        Comparable x = value(a), y = value(b);
        if (x == null || y == null) {
            // A missing value goes last whatever the direction: x null and y set gives 1.
            return Boolean.compare(x == null, y == null);
        }
        return asc ? x.compareTo(y) : y.compareTo(x);
    }

    private Comparable value(DataPolicyVO policy) {
        // orderColumn must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (orderColumn) {
        case "policyName":
            return policy.getPolicyName();
        case "enable":
            return policy.getEnable();
        case "latestLogTime":
            return policy.getLatestLogTime();
        default:
            // Any other column name, known or not, sorts by unparsedLog.
            return policy.getUnparsedLog();
        }
    }
}
