/*
 * Sorts collectors in memory, which allows ordering by the transient unparsedLog that a database
 * query cannot sort on.
 */
package com.ixremex.collector.service.comparator;

import com.ixremex.collector.model.Collector;

import java.util.Comparator;

/**
 * 按 orderColumn (name/type/ip/state/enable/unparsedLog) 排序采集器; order 为 ASC (不分大小写) 时升序, 否则降序.
 * orderColumn 为空时不改变次序.
 */
public class CollectorComparator implements Comparator<Collector> {

    /**
     * Null names or ips sort before any string.
     */
    private static final Comparator<String> TEXT = Comparator.nullsFirst(Comparator.naturalOrder());

    private final String orderColumn;

    private final boolean asc;

    public CollectorComparator(String orderColumn, String order) {
        this.orderColumn = orderColumn;
        this.asc = "ASC".equalsIgnoreCase(order);
    }

    @Override
    public int compare(Collector a, Collector b) {
        int r;
        // A null column is mapped to an empty string because a switch on a null String throws
        // NullPointerException; the empty string falls through to default.
        switch (orderColumn == null ? "" : orderColumn) {
        case "name":
            r = TEXT.compare(a.getName(), b.getName());
            break;
        case "type":
            r = Integer.compare(a.getType(), b.getType());
            break;
        case "ip":
            r = TEXT.compare(a.getIp(), b.getIp());
            break;
        case "state":
            r = Integer.compare(a.getState(), b.getState());
            break;
        case "enable":
            r = Integer.compare(a.getEnable(), b.getEnable());
            break;
        case "unparsedLog":
            r = Long.compare(a.getUnparsedLog(), b.getUnparsedLog());
            break;
        default:
            // Unknown columns return 0 directly and skip the sign flip, so a stable sort keeps the
            // input order.
            return 0;
        }
        // Descending negates the result, which also moves null names and ips to the end.
        return asc ? r : -r;
    }
}
