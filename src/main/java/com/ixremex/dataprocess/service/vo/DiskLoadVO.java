/*
 * Disk load view holding one threshold plus one StoreLoad per store. stores starts as an empty
 * list, so callers can add entries without creating it. Sizes are longs and usedPercent is a
 * double.
 */
package com.ixremex.dataprocess.service.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 磁盘负载: 每种存储 (SE, DW) 的磁盘总量、已用量、可清理数据量 (字节) 及使用率; 使用率达到阈值即为 overload.
 */
@Getter
@Setter
public class DiskLoadVO {

    private int diskThreshold;

    private List<StoreLoad> stores = new ArrayList<>();

    @Getter
    @Setter
    public static class StoreLoad {

        private String storeType;

        private long totalSize;

        private long usedSize;

        private long dataSize;

        private double usedPercent;

        private boolean overload;
    }
}
